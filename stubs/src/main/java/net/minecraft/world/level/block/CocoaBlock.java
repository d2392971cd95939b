// Stand-in for the game's cocoa block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class CocoaBlock extends Block {
    public CocoaBlock(Properties properties) {
        super(properties);
    }
}
