// Stand-in for the game's FaceAttachedHorizontalDirectionalBlock (its block state properties; behaviour is the plain block's).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.state.properties.*;

public abstract class FaceAttachedHorizontalDirectionalBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    public FaceAttachedHorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }
}
