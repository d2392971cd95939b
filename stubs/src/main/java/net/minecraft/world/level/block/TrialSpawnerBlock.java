// Stand-in for the game's trial spawner block class (a kind of block callers test with instanceof).
package net.minecraft.world.level.block;

public class TrialSpawnerBlock extends Block {
    public TrialSpawnerBlock(Properties properties) {
        super(properties);
    }
}
