// Stand-in for the game's hanging sign item.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

public class HangingSignItem extends StandingAndWallBlockItem {
    public HangingSignItem(Block sign, Block wallSign, Properties properties) { super(sign, wallSign, Direction.UP, properties.stacksTo(16)); }
}
