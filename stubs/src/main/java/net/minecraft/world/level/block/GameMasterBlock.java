// Stand-in for the game's game master block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class GameMasterBlock extends Block {
    public GameMasterBlock(Properties properties) {
        super(properties);
    }
}
