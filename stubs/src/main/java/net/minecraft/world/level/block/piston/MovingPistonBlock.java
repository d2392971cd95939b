// Stand-in for the game's moving piston block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class MovingPistonBlock extends Block {
    public MovingPistonBlock(Properties properties) {
        super(properties);
    }
}
