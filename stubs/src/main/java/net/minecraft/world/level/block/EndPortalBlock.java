// Stand-in for the game's EndPortalBlock class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class EndPortalBlock extends Block {
    public EndPortalBlock(Properties properties) {
        super(properties);
    }
}
