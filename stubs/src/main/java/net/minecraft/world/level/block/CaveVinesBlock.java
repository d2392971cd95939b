// Stand-in for the game's cave vines block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CaveVinesBlock extends Block {
    public CaveVinesBlock(Properties properties) {
        super(properties);
    }
}
