package com.brivezo.client.contents;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * What an in-world shelf is short of compared with the schematic. The comparison is slot by slot
 * over the first three slots.
 */
public final class ShelfItems {

    private ShelfItems() {}

    /**
     * Per slot: a slot the schematic leaves empty is not ours to judge, because anything may be in
     * it. Slots past the end of {@code real} count as empty.
     */
    public static boolean[] missing(String[] wanted, String[] real) {
        boolean[] res = new boolean[wanted.length];
        for (int i = 0; i < wanted.length; i++) {
            String w = wanted[i], r = i < real.length ? real[i] : null;
            // An empty wanted id counts as unset. An empty real slot is null, so it differs from
            // any set wanted id.
            res[i] = w != null && !w.isEmpty() && !w.equals(r);
        }
        return res;
    }

    public static boolean any(boolean[] slots) {
        for (boolean b : slots) if (b) return true;
        return false;
    }

    /** What the schematic puts on a shelf: the item id per slot, null where it sets none. */
    public static String[] wanted(CompoundTag nbt) {
        // Shelves are compared over three slots only.
        String[] res = new String[3];
        ListTag items = Nbt.getList(nbt, "Items").orElse(null);
        if (items == null) return res;
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = Nbt.getCompound(items, i).orElse(null);
            if (item == null) continue;
            // An entry with no Slot becomes -1 and is skipped, as are slots outside 0 to 2. For a
            // repeated slot, the later entry wins.
            int slot = Nbt.getByte(item, "Slot").orElse((byte) -1);
            String id = Nbt.getString(item, "id").orElse("");
            if (slot >= 0 && slot < res.length && !id.isEmpty()) res[slot] = id;
        }
        return res;
    }

    /** What is actually on the shelf. Null when the position is not loaded or holds no container. */
    public static String[] real(Level level, BlockPos pos) {
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Container c)) return null;
        // A container with fewer than three slots gives a shorter array; missing treats the absent
        // slots as empty.
        String[] res = new String[Math.min(c.getContainerSize(), 3)];
        for (int i = 0; i < res.length; i++) {
            ItemStack stack = c.getItem(i);
            res[i] = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }
        return res;
    }

    /** Number of placed shelves, standing as the schematic's block, whose items differ from the schematic. */
    public static int shortOfItems(LoadedSchematic loaded, Level level) {
        Schematic s = loaded.schematic();
        Placement p = loaded.placement();
        int n = 0;
        for (BlockEntityData be : s.blockEntities()) {
            // Block entities outside the schematic bounds are skipped before the block lookup.
            if (be.x() < 0 || be.y() < 0 || be.z() < 0
                    || be.x() >= s.width() || be.y() >= s.height() || be.z() >= s.length()) continue;
            String id = s.blocks().get(be.x(), be.y(), be.z()).id();
            if (!ContainerContents.isShelf(id)) continue;
            String[] wanted = wanted(be.nbt());
            // A shelf the schematic leaves empty is nobody's to judge: it may be full of anything.
            if (!any(missing(wanted, new String[0]))) continue;

            FootprintTransform.XZ xz = FootprintTransform.apply(p.rotation, p.flipped, s.width(), s.length(), be.x(), be.z());
            // Only X and Z go through rotation and flip; Y is a plain offset.
            BlockPos pos = new BlockPos(p.originX + xz.x(), p.originY + be.y(), p.originZ + xz.z());
            if (!level.isLoaded(pos) || !BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString().equals(id)) continue;
            String[] real = real(level, pos);
            // A position with no container is not counted.
            if (real != null && any(missing(wanted, real))) n++;
        }
        return n;
    }

}
