// Stand-in for the game's sign item.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/**
 * Turns any Properties passed in into a stack size of 16 on its own; the game instead sets that
 * limit where it registers each sign.
 */
public class SignItem extends StandingAndWallBlockItem {
    public SignItem(Block sign, Block wallSign, Properties properties) { super(sign, wallSign, Direction.DOWN, properties.stacksTo(16)); }
}
