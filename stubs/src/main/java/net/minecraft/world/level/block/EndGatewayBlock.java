// Stand-in for the game's EndGatewayBlock class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class EndGatewayBlock extends Block {
    public EndGatewayBlock(Properties properties) {
        super(properties);
    }
}
