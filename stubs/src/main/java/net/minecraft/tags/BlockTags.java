// Stand-in for the game's block tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Binds no blocks to these keys; the game fills them from its tag files.
 */
public final class BlockTags {
    public static final TagKey<Block> RAILS = create("rails");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable/hoe");

    private BlockTags() {}

    private static TagKey<Block> create(String id) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id)); }
}
