package com.brivezo.schematic.compare;

import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.Mth;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Reads the wanted contents of a schematic container block and compares them
 * against the inventory in view.
 *
 * <p>Container state is stored as a list of {@code {slot, item}} entries. Older
 * saves may store the item count under the legacy {@code "Count"} key, so
 * parsing stays backward compatible.
 *
 * <p>A layout does three jobs: how many slots, how many columns (so they can be
 * drawn as a grid), and whether the slots are {@code ordered}. Ordered
 * containers (hoppers, 3x3 grids, furnaces, brewing stands) compare slot by
 * slot; plain storage (chests, barrels, shulker boxes) compares by TOTALS
 * unless the schematic asks for ordered storage: any arrangement that holds the
 * right contents counts, whichever slots they sit in.
 */
public final class ContainerContents {

    private ContainerContents() {
    }

    /** A container layout: slot count, drawn column count, and comparison mode. */
    public record Layout(int size, int columns, boolean ordered) {
    }

    private static final Layout STORAGE = new Layout(27, 9, false);
    private static final Layout HOPPER = new Layout(5, 5, true);

    /** Dispenser, dropper and crafter: a 3x3 grid. */
    private static final Layout GRID = new Layout(9, 3, true);

    /** Furnace family: ore / fuel / result. */
    private static final Layout FURNACE = new Layout(3, 3, true);

    /** Brewing stand: five slots in one row. */
    private static final Layout BREWING = new Layout(5, 5, true);

    /** The furnace result slot, which is produced rather than supplied. */
    private static final int FURNACE_OUTPUT = 2;

    /** Block id of the crafter. */
    public static final String CRAFTER_ID = "minecraft:crafter";

    /** Slot count of a shelf. */
    public static final int SHELF_SLOTS = 3;

    /** The layout for a container block id, or null when it holds no items. */
    public static Layout layoutOf(String blockId) {
        if (blockId == null) return null;
        // With no colon, indexOf gives -1, so the whole id is used as the path; "minecraft:chest"
        // and "chest" both give "chest".
        String path = blockId.substring(blockId.indexOf(':') + 1);
        // Ender chests are one shared global inventory: their stored items are
        // not a fixed per-block quantity, so they are neither shown nor counted.
        if (path.equals("ender_chest")) return null;
        // This must follow the ender chest check, because "ender_chest" also ends with "chest".
        // Trapped chests and dyed shulker boxes match here.
        if (path.endsWith("chest") || path.equals("barrel") || path.endsWith("shulker_box")) {
            return STORAGE;
        }
        return switch (path) {
            case "hopper" -> HOPPER;
            case "dispenser", "dropper", "crafter" -> GRID;
            case "furnace", "blast_furnace", "smoker" -> FURNACE;
            case "brewing_stand" -> BREWING;
            default -> null;
        };
    }

    /** True when the block id names a shelf. */
    public static boolean isShelf(String blockId) {
        return blockId != null && blockId.endsWith("_shelf");
    }

    /**
     * Wanted contents of one container. {@code slots[i]} is
     * {@link ItemStack#EMPTY} where the schematic wants the slot empty.
     * {@code locked[i]} marks slots a crafter has turned off. {@code freeSlot}
     * is the slot that is never compared, or -1.
     */
    public record Wanted(ItemStack[] slots, boolean[] locked, int columns, boolean ordered,
                         boolean crafter, int signature, int freeSlot) {

        /** True for the slot that is never compared. */
        public boolean isFree(int slot) {
            // A freeSlot of -1 never equals a real slot index, so nothing is skipped.
            return slot == freeSlot;
        }

        /** Number of slots. */
        public int size() {
            return slots.length;
        }

        /** True when every slot is empty and none is locked. */
        public boolean isBlank() {
            for (ItemStack stack : slots) {
                if (!stack.isEmpty()) return false;
            }
            for (boolean l : locked) {
                if (l) return false;
            }
            return true;
        }

        /**
         * Used by join() to stand in for a missing half: every slot is empty, nothing is locked,
         * the signature is 0 and there is no free slot.
         */
        static Wanted blank(Layout layout) {
            ItemStack[] slots = new ItemStack[layout.size];
            Arrays.fill(slots, ItemStack.EMPTY);
            return new Wanted(slots, new boolean[layout.size], layout.columns, layout.ordered,
                    false, 0, -1);
        }
    }

    /**
     * Reads the wanted contents from a schematic block entity's NBT.
     *
     * @param storageOrdered per-schematic override: treat a barrel/chest/shulker
     *                       as an exact slot map
     */
    public static Wanted read(String blockId, CompoundTag nbt, RegistryAccess registries,
                              boolean storageOrdered) {
        Layout layout = layoutOf(blockId);
        if (layout == null || nbt == null) return null;

        boolean ordered = layout.ordered || storageOrdered;
        boolean crafter = CRAFTER_ID.equals(blockId);

        ItemStack[] slots = new ItemStack[layout.size];
        Arrays.fill(slots, ItemStack.EMPTY);
        // The furnace's result slot is produced, not supplied, so it is left out.
        int freeSlot = (layout == FURNACE) ? FURNACE_OUTPUT : -1;
        // items() keeps only slots in 0..size-1, so the write below stays in bounds. If two
        // entries name the same slot, the later one wins.
        for (ItemStackWithSlot entry : items(nbt, registries, layout.size)) {
            if (entry.slot() == freeSlot) continue;
            slots[entry.slot()] = entry.stack();
        }

        boolean[] locked = new boolean[layout.size];
        // Crafter slots that are toggled off are marked locked.
        int[] disabled = crafter ? Nbt.getIntArray(nbt, "disabled_slots").orElse(null) : null;
        if (disabled != null) {
            for (int slot : disabled) {
                // Out-of-range slot numbers in disabled_slots are ignored.
                if (slot >= 0 && slot < locked.length) locked[slot] = true;
            }
        }
        // The signature covers the raw Items tag, the disabled slots and the mode, so editing any
        // of them changes it. Arrays.hashCode(null) is 0 for non-crafters.
        int signature = Objects.hash(nbt.get("Items"), Arrays.hashCode(disabled), ordered);
        return new Wanted(slots, locked, layout.columns, ordered, crafter, signature, freeSlot);
    }

    /** The valid, non-empty slot/stack entries of a container NBT, in order. */
    public static List<ItemStackWithSlot> items(CompoundTag nbt, RegistryAccess registries,
                                                int size) {
        // A container block entity saved empty stores no "Items" list at all, so a
        // missing/empty list simply means nothing was parsed.
        ListTag items = Nbt.getList(nbt, "Items").orElse(null);
        if (items == null || items.isEmpty()) return List.of();
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
        List<ItemStackWithSlot> out = new ArrayList<>(items.size());
        for (Tag tag : items) {
            ItemStackWithSlot entry = ItemStackWithSlot.CODEC.parse(ops, tag)
                    .result().orElse(null);
            // Entries that fail to parse, fall outside 0..size-1 or are empty are dropped without
            // notice.
            if (entry == null || !entry.isValidInContainer(size) || entry.stack().isEmpty()) {
                continue;
            }
            // Legacy saves store the count under "Count"; apply it when the
            // current "count" key is absent.
            if (tag instanceof CompoundTag item && !item.contains("count") && item.contains("Count")) {
                int legacy = Nbt.getInt(item, "Count").orElse(1);
                if (legacy > 0) entry.stack().setCount(legacy);
            }
            out.add(entry);
        }
        return out;
    }

    /**
     * Joins two wanted inventories into one, as for a double chest.
     */
    public static Wanted join(Wanted first, Wanted second) {
        // The mode comes from the first half when it exists, otherwise from the second. With both
        // halves null it is false.
        boolean ordered = first != null ? first.ordered()
                : (second != null && second.ordered());
        // A null half counts as an empty chest.
        if (first == null) first = Wanted.blank(STORAGE);
        if (second == null) second = Wanted.blank(STORAGE);
        // The first half's slots come first, then the second's; the column count is the first
        // half's.
        ItemStack[] slots = new ItemStack[first.size() + second.size()];
        System.arraycopy(first.slots(), 0, slots, 0, first.size());
        System.arraycopy(second.slots(), 0, slots, first.size(), second.size());
        return new Wanted(slots, new boolean[slots.length], first.columns(),
                ordered, false, 31 * first.signature() + second.signature() + 1, -1);
    }

    /**
     * The comparator signal this container should report, from the items it
     * wants to hold, using the game's fullness formula.
     */
    public static int comparatorSignal(Wanted wanted) {
        return comparatorSignal(wanted.slots(), wanted.locked(), wanted.crafter());
    }

    /** As {@link #comparatorSignal(Wanted)}, from raw slots and locks. */
    public static int comparatorSignal(ItemStack[] slots, boolean[] locked, boolean crafter) {
        if (crafter) {
            // A crafter's signal counts its locked or filled slots.
            int count = 0;
            for (int i = 0; i < slots.length; i++) {
                // locked may be null here; then only filled slots count.
                if ((locked != null && locked[i]) || !slots[i].isEmpty()) {
                    count++;
                }
            }
            return count;
        }
        float fullness = 0f;
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                // Each slot adds its fill fraction: 32 of a 64-stack adds 0.5, 1 of a 16-stack
                // adds 0.0625.
                fullness += (float) stack.getCount() / stack.getMaxStackSize();
            }
        }
        // The average fill is mapped onto 0..15: an empty container gives 0 and a hopper with five
        // full stacks gives 15.
        return Mth.lerpDiscrete(fullness / slots.length, 0, 15);
    }

    /** Result of comparing wanted contents against the inventory in view. */
    public record Check(boolean matches, ItemStack[] add, boolean[] wrong, int[] excess,
                        int toFix) {

        /** Total items still to be inserted. */
        public int missingItems() {
            int n = 0;
            for (ItemStack stack : add) n += stack.getCount();
            return n;
        }

        /** Total surplus items that must be removed. */
        public int excessItems() {
            int n = 0;
            for (int e : excess) n += e;
            return n;
        }

        /** Slots that are wrong but have nothing extra to take out. */
        public int otherWrong() {
            int n = 0;
            // This counts slots flagged wrong with nothing to remove: a wrong item in an ordered
            // slot, a lock mismatch, or a shortfall marked by flagFirst.
            for (int i = 0; i < wrong.length; i++) if (wrong[i] && excess[i] == 0) n++;
            return n;
        }

        /**
         * Bit {@code i} set when slot {@code i} needs work (something to fill, or
         * something wrong); only the first 64 slots are covered.
         */
        public long mask() {
            long mask = 0;
            for (int i = 0; i < add.length && i < 64; i++) {
                // Slots past 63 never set a bit; a 54-slot double chest still fits.
                if (wrong[i] || !add[i].isEmpty()) mask |= 1L << i;
            }
            return mask;
        }
    }

    /**
     * Compares the wanted slots against the inventory in view, by the
     * container's comparison {@link Wanted#ordered() mode}.
     *
     * @param haveLocked the screen's slot locks, if a crafter is open; {@code null}
     *                   when unknown
     */
    public static Check compare(Wanted wanted, ItemStack[] have, boolean[] haveLocked) {
        int n = wanted.size();
        ItemStack[] add = new ItemStack[n];
        Arrays.fill(add, ItemStack.EMPTY);
        boolean[] wrong = new boolean[n];
        int[] excess = new int[n];
        if (wanted.ordered()) {
            compareOrdered(wanted, have, haveLocked, add, wrong, excess);
        } else {
            compareTotals(wanted, have, add, wrong, excess);
        }

        int toFix = 0;
        // toFix counts slots, not items: one slot missing 40 items counts as 1.
        for (int i = 0; i < n; i++) if (wrong[i] || !add[i].isEmpty()) toFix++;
        return new Check(toFix == 0, add, wrong, excess, toFix);
    }

    /** Slot-by-slot comparison for inventories whose slots hold distinct things. */
    private static void compareOrdered(Wanted wanted, ItemStack[] have, boolean[] haveLocked,
                                       ItemStack[] add, boolean[] wrong, int[] excess) {
        for (int i = 0; i < wanted.size(); i++) {
            ItemStack want = wanted.slots()[i];
            ItemStack has = have[i];
            // The free slot is never compared.
            if (wanted.isFree(i)) continue;
            // A lock state differing from the wanted one is wrong.
            if (haveLocked != null && haveLocked[i] != wanted.locked()[i]) {
                wrong[i] = true;
            } else if (has.isEmpty()) {
                if (!want.isEmpty()) add[i] = want;
            } else if (want.isEmpty()) {
                wrong[i] = true;
                excess[i] = has.getCount();
            } else if (!ItemStack.isSameItemSameComponents(want, has)) {
                wrong[i] = true;
            } else if (has.getCount() > want.getCount()) {
                wrong[i] = true;
                excess[i] = has.getCount() - want.getCount();
            } else if (has.getCount() < want.getCount()) {
                // Only the shortfall is added: wanting 16 and having 10 adds 6.
                add[i] = want.copyWithCount(want.getCount() - has.getCount());
            }
        }
    }

    /**
     * Totals comparison: does the container hold each wanted item AND ONLY those
     * items, in any arrangement.
     */
    private static void compareTotals(Wanted wanted, ItemStack[] have, ItemStack[] add,
                                      boolean[] wrong, int[] excess) {
        // Wanted stacks are merged by item and components. They are copied so that grow() does not
        // change the wanted slots. A total may exceed one stack, e.g. 64 + 36 dirt becomes one
        // kind of 100.
        List<ItemStack> kinds = new ArrayList<>();
        for (ItemStack want : wanted.slots()) {
            if (want.isEmpty()) continue;
            int k = indexOf(kinds, want);
            if (k < 0) kinds.add(want.copy());
            else kinds.get(k).grow(want.getCount());
        }

        int[] held = new int[kinds.size()];
        for (int i = 0; i < have.length; i++) {
            if (have[i].isEmpty()) continue;
            int k = indexOf(kinds, have[i]);
            if (k < 0) {
                // An item the schematic doesn't want at all: all of it is excess.
                wrong[i] = true;
                excess[i] = have[i].getCount();
            } else {
                held[k] += have[i].getCount();
            }
        }

        for (int k = 0; k < kinds.size(); k++) {
            ItemStack kind = kinds.get(k);
            int wantTotal = kind.getCount();
            int surplus = held[k] - wantTotal;

            // Flag the surplus of a wanted item, from the last slots backwards.
            for (int i = have.length - 1; i >= 0 && surplus > 0; i--) {
                if (have[i].isEmpty() || !ItemStack.isSameItemSameComponents(kind, have[i])) continue;
                int take = Math.min(surplus, have[i].getCount());
                wrong[i] = true;
                excess[i] = take;
                surplus -= take;
            }

            // This is negative or zero when enough is held, and then both passes are skipped.
            int shortBy = wantTotal - held[k];
            // Two passes over the empty slots: pass 0 fills only slots that want
            // this kind, up to their wanted count; pass 1 fills any empty slot,
            // up to a full stack.
            for (int pass = 0; pass < 2 && shortBy > 0; pass++) {
                for (int i = 0; i < have.length && shortBy > 0; i++) {
                    // Slots already filled by an earlier kind are skipped, so two kinds never
                    // claim the same empty slot.
                    if (!have[i].isEmpty() || !add[i].isEmpty()) continue;
                    ItemStack want = wanted.slots()[i];
                    boolean own = !want.isEmpty()
                            && ItemStack.isSameItemSameComponents(kind, want);
                    if (pass == 0 && !own) continue;
                    // Wanting 100 dirt in slots 0 (64) and 1 (36), with both empty, pass 0 adds 64
                    // and 36. Any rest goes into other empty slots, a full stack at most per slot.
                    int count = Math.min(shortBy,
                            pass == 0 ? want.getCount() : kind.getMaxStackSize());
                    add[i] = kind.copyWithCount(count);
                    shortBy -= count;
                }
            }
            // No room left for the rest: flag a slot so the shortfall stays visible.
            if (shortBy > 0) flagFirst(kind, have, wrong);
        }
    }

    private static void flagFirst(ItemStack kind, ItemStack[] have, boolean[] wrong) {
        for (int i = 0; i < have.length; i++) {
            if (!have[i].isEmpty() && ItemStack.isSameItemSameComponents(kind, have[i])) {
                wrong[i] = true;
                return;
            }
        }
        wrong[0] = true;     // nothing of this kind held: flag the first slot
    }

    /** Total count of {@code item} wanted anywhere in this container. */
    public static int totalOf(Wanted wanted, ItemStack item) {
        int total = 0;
        for (ItemStack want : wanted.slots()) {
            if (!want.isEmpty() && ItemStack.isSameItemSameComponents(want, item)) {
                total += want.getCount();
            }
        }
        return total;
    }

    private static int indexOf(List<ItemStack> kinds, ItemStack stack) {
        for (int i = 0; i < kinds.size(); i++) {
            if (ItemStack.isSameItemSameComponents(kinds.get(i), stack)) return i;
        }
        return -1;
    }
}
