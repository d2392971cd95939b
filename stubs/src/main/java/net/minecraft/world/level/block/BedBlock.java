// Stand-in for the game's bed block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
