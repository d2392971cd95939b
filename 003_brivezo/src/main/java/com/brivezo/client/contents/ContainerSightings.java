package com.brivezo.client.contents;

import com.brivezo.client.integration.SortedBridge;
import com.brivezo.schematic.capture.WorldCaptureService;
import com.brivezo.schematic.compare.ContainerContents;
import com.telrario.common.compat.Nbt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * The last seen contents of containers, per dimension and position, kept for
 * the session. Used by {@link Filler} to fill captured containers whose
 * contents are otherwise unknown.
 */
public final class ContainerSightings {

    /**
     * What last lay in one container: every slot in order, and which of them
     * the crafter had turned off. A copy, never the live inventory.
     */
    private record Sighting(ItemStack[] slots, boolean[] locked) {}

    /** dimension → (container position → last sighting). */
    private static final Map<String, Map<Long, Sighting>> SEEN = new HashMap<>();

    /**
     * Static only; never instantiated.
     */
    private ContainerSightings() {}

    /**
     * Remembers what was just read. Stores copies: the slots it was handed may
     * belong to a live inventory that is about to change.
     */
    static void record(String dim, BlockPos pos, ItemStack[] slots, boolean[] locked) {
        // Every element of slots must be non-null; each is copied.
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) copy[i] = slots[i].copy();
        // A later sighting at the same position replaces the earlier one.
        SEEN.computeIfAbsent(dim, d -> new HashMap<>())
                .put(pos.asLong(), new Sighting(copy, locked == null ? null : locked.clone()));
    }

    /** Forgets one container. */
    public static void forget(String dim, BlockPos pos) {
        Map<Long, Sighting> byPos = SEEN.get(dim);
        if (byPos != null) byPos.remove(pos.asLong());
    }

    /** Forgets every sighting. */
    public static void clear() {
        SEEN.clear();
    }

    /**
     * Pours a sighting back into a captured container's contents — but only
     * for a container holding no stacks at all. Without a sighting, the
     * contents are rebuilt from Sorted's totals where possible.
     */
    public static final class Filler implements WorldCaptureService.SeenContents {

        /**
         * Both counters grow over this Filler's lifetime and are never reset.
         */
        private int unseen;
        private int fromSorted;

        /** Containers that were neither seen nor could be filled from Sorted. */
        public int unseen() {
            return unseen;
        }

        /**
         * Containers filled from Sorted's records: confident totals, but with
         * no memory of which slot anything sat in.
         */
        public int fromSorted() {
            return fromSorted;
        }

        @Override
        public void fill(Level level, BlockPos pos, BlockState state, CompoundTag nbt) {
            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            // Non-containers are left alone and are not counted in either total.
            if (ContainerContents.layoutOf(blockId) == null) return; // Not a container at all.
            ListTag known = Nbt.getList(nbt, "Items").orElse(null);
            // A missing Items list and an empty one are both treated as empty.
            if (known != null && !known.isEmpty()) return; // The real contents are already there.

            String dim = level.dimension().identifier().toString();
            Map<Long, Sighting> byPos = SEEN.get(dim);
            Sighting sighting = byPos == null ? null : byPos.get(pos.asLong());
            RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);

            if (sighting == null) {
                // No sighting: an unordered container Sorted has counted gets
                // an order-free reconstruction; anything else stays empty.
                if (fillFromSorted(level, pos, state, nbt, ops)) fromSorted++;
                else unseen++;
                return;
            }

            ListTag items = new ListTag();
            for (int i = 0; i < sighting.slots().length; i++) {
                ItemStack stack = sighting.slots()[i];
                // Empty slots are left out; each stack keeps its own slot index, so gaps survive.
                if (stack.isEmpty()) continue;
                // A stack that fails to encode is dropped without notice.
                ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(i, stack))
                        .result().ifPresent(items::add);
            }
            nbt.put("Items", items);
            if (sighting.locked() != null) {
                // Two passes: count the disabled slots, then list them. Flags {false, true, false,
                // true} give [1, 3].
                int count = 0;
                for (boolean l : sighting.locked()) if (l) count++;
                int[] disabled = new int[count];
                for (int i = 0, n = 0; i < sighting.locked().length; i++) {
                    if (sighting.locked()[i]) disabled[n++] = i;
                }
                nbt.putIntArray("disabled_slots", disabled);
            }
        }

        /**
         * Fills one unordered container from Sorted's counted storage, laid
         * out with {@link LaidStacks}.
         *
         * @return whether anything was written.
         */
        private static boolean fillFromSorted(Level level, BlockPos pos, BlockState state, CompoundTag nbt,
                                              RegistryOps<Tag> ops) {
            ContainerContents.Layout layout = ContainerContents.layoutOf(
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            // layout is non-null here, because fill returned earlier for blocks without one.
            if (layout.ordered()) return false; // Order matters here, and totals carry none.
            Map<String, Integer> totals = SortedBridge.contentsAt(
                    level.dimension().identifier().toString(), pos.asLong());
            // null means Sorted never counted this container, so it stays empty.
            if (totals == null) return false;

            // The LEFT half of a double chest is the second half in slot order, so it gets
            // layout.size() where the first half gets 0.
            boolean secondHalf = state.getBlock() instanceof ChestBlock
                    && state.getValue(ChestBlock.TYPE) == ChestType.LEFT;
            ListTag items = new ListTag();
            for (LaidStacks.Stack laid : LaidStacks.lay(totals, Filler::maxStack,
                    secondHalf ? layout.size() : 0, layout.size())) {
                // An unknown id becomes air; maxStack reports 0 for it.
                ItemStack stack = new ItemStack(item(laid.id()), laid.count());
                ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(laid.slot(), stack))
                        .result().ifPresent(items::add);
            }
            // Written even when Sorted lists nothing, and still reported as filled.
            nbt.put("Items", items);
            return true;
        }

        /** Max stack size is registry data, not something Sorted totals know. */
        private static int maxStack(String id) {
            Item item = item(id);
            return item == Items.AIR ? 0 : item.getDefaultInstance().getMaxStackSize();
        }

        private static Item item(String id) {
            // tryParse gives null for a malformed id instead of throwing.
            Identifier key = Identifier.tryParse(id);
            return key == null ? Items.AIR
                    : BuiltInRegistries.ITEM.getOptional(key).orElse(Items.AIR);
        }
    }
}
