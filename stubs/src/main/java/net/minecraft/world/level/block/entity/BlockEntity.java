// Stand-in for the game's block entity: a position, a state and saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { blockState = state; }

    public Level getLevel() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public boolean hasLevel() { return level != null; }

    public void setChanged() {}

    /** The saved data: what was loaded, with the kind's own fields written over it. */
    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = data.copy();
        saveAdditional(tag);
        return tag;
    }

    /** Writes the kind's own fields into its saved data (the game's saveAdditional). */
    protected void saveAdditional(CompoundTag tag) {}

    /** Reads the kind's own fields from saved data (the game's loadAdditional). */
    protected void loadAdditional(CompoundTag tag) {}

    /** The saved data plus the kind's id and the position, as the game writes a block entity to disk. */
    public CompoundTag saveWithFullMetadata(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata();
        var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public void loadData(CompoundTag tag) {
        data = tag.copy();
        loadAdditional(data);
    }

    /** The components the block entity gives its item when picked: a banner's patterns, a pot's sherds, a head's profile, read from its data. */
    public net.minecraft.core.component.DataComponentMap collectComponents() {
        net.minecraft.world.item.ItemStack components = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.AIR);
        implicit(components, "patterns", net.minecraft.core.component.DataComponents.BANNER_PATTERNS);
        implicit(components, "sherds", net.minecraft.core.component.DataComponents.POT_DECORATIONS);
        implicit(components, "profile", net.minecraft.core.component.DataComponents.PROFILE);
        return components;
    }

    private <T> void implicit(net.minecraft.world.item.ItemStack components, String key, net.minecraft.core.component.DataComponentType<T> type) {
        net.minecraft.nbt.Tag tag = saveWithoutMetadata().get(key);
        if (tag != null) type.codecOrThrow().parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).result().ifPresent(v -> components.set(type, v));
    }

    /** A block entity for the block at pos, loaded from saved data; null when the block carries none. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb)) return null;
        BlockEntity be = eb.newBlockEntity(pos, state);
        if (be != null) be.loadData(tag);
        return be;
    }

    /** Loads the saved data (and the components it carries) from a reader over a compound. */
    public void loadWithComponents(net.minecraft.world.level.storage.ValueInput input) {
        if (input instanceof net.minecraft.world.level.storage.TagValueInput t) loadData(t.tag());
    }
}
