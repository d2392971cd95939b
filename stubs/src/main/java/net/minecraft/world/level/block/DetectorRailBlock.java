// Stand-in for the game's detector rail block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class DetectorRailBlock extends Block {
    public DetectorRailBlock(Properties properties) {
        super(properties);
    }
}
