// Stand-in for the game's block entity kinds: each block that carries a block entity has its kind, registered under the
// game's id (a family's shared id, else the block's own name) with the blocks that carry it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public final class BlockEntityType<T extends BlockEntity> {
    private final java.util.Set<net.minecraft.world.level.block.Block> validBlocks;

    public BlockEntityType(net.minecraft.world.level.block.Block... validBlocks) { this.validBlocks = java.util.Set.of(validBlocks); }

    public boolean isValid(net.minecraft.world.level.block.state.BlockState state) { return validBlocks.contains(state.getBlock()); }

    /** The game's shared ids of block families (a name ending so), before a block's own name. */
    private static final String[] FAMILIES = {"trapped_chest", "ender_chest", "hanging_sign", "_sign:sign", "chest", "banner",
        "_head:skull", "_skull:skull", "shulker_box", "campfire", "copper_golem_statue"};
    private static final java.util.Map<net.minecraft.world.level.block.Block, BlockEntityType<?>> BY_BLOCK = new java.util.HashMap<>();

    /** Registers the kinds of the game's blocks that carry a block entity (the game's blocks call it once they are made). */
    public static void bootstrap() {
        java.util.Map<String, java.util.List<net.minecraft.world.level.block.Block>> kinds = new java.util.LinkedHashMap<>();
        for (net.minecraft.world.level.block.Block b : BuiltInRegistries.BLOCK) {
            if (!(b instanceof net.minecraft.world.level.block.EntityBlock)) continue;
            String name = BuiltInRegistries.BLOCK.getKey(b).getPath(), id = name;
            for (String f : FAMILIES) {
                if (name.endsWith(f.split(":")[0])) {
                    id = f.substring(f.indexOf(':') + 1);
                    break;
                }
            }
            kinds.computeIfAbsent(id, k -> new java.util.ArrayList<>()).add(b);
        }
        kinds.forEach((id, blocks) -> {
            BlockEntityType<?> type = net.minecraft.core.Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, "minecraft:" + id,
                new BlockEntityType<>(blocks.toArray(new net.minecraft.world.level.block.Block[0])));
            for (net.minecraft.world.level.block.Block b : blocks) BY_BLOCK.put(b, type);
        });
    }

    /** The registered kind of the block entity this block carries (null: none). */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityType<T> of(net.minecraft.world.level.block.Block block) { return (BlockEntityType<T>) BY_BLOCK.get(block); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this)); }
}
