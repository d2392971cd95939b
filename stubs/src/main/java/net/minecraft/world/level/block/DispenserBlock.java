// Stand-in for the game's dispenser block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class DispenserBlock extends Block {
    public DispenserBlock(Properties properties) {
        super(properties);
    }
}
