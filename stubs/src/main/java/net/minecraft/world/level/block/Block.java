// Stand-in for the game's block: its state definition, default state, placement state and item.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_NONE = 4, UPDATE_ALL = 3,
            UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        if (Blocks.listing != null) builder.add(Blocks.listing);
        else createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        BlockState first = stateDefinition.any();
        for (var property : stateDefinition.getProperties()) {
            // Each boolean property starts false, where the game's default is simply the first
            // state, with booleans true, until a subclass registers one.
            if (property instanceof net.minecraft.world.level.block.state.properties.BooleanProperty flag) first = first.setValue(flag, false);
        }
        registerDefaultState(first);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /**
     * Always NONE here; the game's gives the map colour set in the block's properties.
     */
    public net.minecraft.world.level.material.MapColor defaultMapColor() { return net.minecraft.world.level.material.MapColor.NONE; }

    public BlockState getStateForPlacement(BlockPlaceContext ctx) { return defaultBlockState(); }

    /** The block an item places, or air. */
    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    private Item item;

    /** The item that places this block; a wall-mounted block's is its standing form's (wall_torch: torch); else air. */
    @Override
    public Item asItem() {
        if (item != null) return item;
        // Searches the item registry, not the game's block-to-item map, and caches only a hit, so
        // a miss is searched again on the next call.
        for (Item i : BuiltInRegistries.ITEM) {
            if (i instanceof net.minecraft.world.item.BlockItem bi && bi.getBlock() == this) return item = i;
        }
        var id = BuiltInRegistries.BLOCK.getKey(this);
        if (id != null && id.getPath().contains("wall_")) {
            Item standing = BuiltInRegistries.ITEM.getValue(id.withPath(id.getPath().replace("wall_", "")));
            if (standing != null && standing != Items.AIR) return item = standing;
        }
        return Items.AIR;
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        // A full cube built from several boxes counts as not full here; the game compares the
        // shape itself with the unit cube.
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1 && shape.toAabbs().size() == 1;
    }

    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.holderOf(this); }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** Every state of every registered block, numbered in registry order (extended as blocks are registered). */
    public static final net.minecraft.core.IdMapper<BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMapper<>() {
        private int blocks;

        private void fill() {
            int n = Blocks.AIR == null ? 0 : BuiltInRegistries.BLOCK.size();
            for (int i = blocks; i < n; i++) BuiltInRegistries.BLOCK.byId(i).getStateDefinition().getPossibleStates().forEach(this::add);
            blocks = n;
        }

        @Override
        public int getId(BlockState value) { fill(); return super.getId(value); }

        @Override
        public BlockState byId(int id) { fill(); return super.byId(id); }

        @Override
        public int size() { fill(); return super.size(); }

        @Override
        public java.util.Iterator<BlockState> iterator() { fill(); return super.iterator(); }
    };
}
