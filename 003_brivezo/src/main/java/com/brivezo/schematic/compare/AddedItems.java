package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.PalettedSection;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Which items have to be placed into the built blocks as well: the books on a
 * chiseled bookshelf or a lectern, the charges in a respawn anchor, the eye
 * of an end portal frame, the record in a jukebox, the bone meal of a shelf
 * mushroom and the pattern items of banners.
 */
public final class AddedItems {
    public static final String CHISELED_BOOKSHELF = "minecraft:chiseled_bookshelf";
    public static final String LECTERN = "minecraft:lectern";
    public static final String RESPAWN_ANCHOR = "minecraft:respawn_anchor";
    public static final String END_PORTAL_FRAME = "minecraft:end_portal_frame";
    public static final String JUKEBOX = "minecraft:jukebox";
    public static final String SHELF_MUSHROOM = "minecraft:shelf_mushroom";
    /** The blocks that hold added items; banners are checked apart. */
    private static final Set<String> BLOCKS = Set.of(CHISELED_BOOKSHELF, LECTERN, RESPAWN_ANCHOR,
            END_PORTAL_FRAME, JUKEBOX, SHELF_MUSHROOM);
    /**
     * One slot for each slot_0 to slot_5 state property.
     */
    public static final int BOOKSHELF_SLOTS = 6;
    public static final String SHELF_BOOK = "minecraft:book";
    public static final String LECTERN_BOOK = "minecraft:writable_book";

    private AddedItems() {
    }

    /** Whether a position already holds what the blueprint wants there. */
    @FunctionalInterface
    public interface Placed {
        /**
         * Coordinates are relative to the schematic, as in its block arrays.
         */
        boolean at(int x, int y, int z);
    }

    /** Wanted items, and how many of them the world already holds. */
    public record Counts(Map<String, Integer> wanted, Map<String, Integer> done) {
    }

    /**
     * The items the schematic's blocks hold, summed by item id. The items of
     * positions that [placed] reports as done count into the done set as well.
     */
    public static Counts of(Schematic s, Placed placed) {
        // Keyed by packed position. When two entries share a position, the later one wins.
        Map<Long, CompoundTag> nbt = new HashMap<>();
        for (BlockEntityData b : s.blockEntities()) {
            if (b.nbt() != null) {
                nbt.put(key(b.x(), b.y(), b.z()), b.nbt());
            }
        }
        Map<String, Integer> wanted = new HashMap<>();
        Map<String, Integer> done = new HashMap<>();
        // Sections are 16-block cubes and can overhang the schematic's edge. Cells past width,
        // height or length are skipped below.
        int sizeX = s.width(), sizeY = s.height(), sizeZ = s.length();
        s.blocks().forEachSection((sx, sy, sz, sec) -> {
            // A section whose palette holds no item-holding block is skipped without walking its
            // cells.
            if (!holdsAny(sec)) {
                return;
            }
            // Section indices times 16 give schematic coordinates; sx=2 starts at x=32.
            int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
            sec.forEachNonAir((x, y, z, ref) -> {
                if (baseX + x >= sizeX || baseY + y >= sizeY || baseZ + z >= sizeZ) {
                    return;
                }
                if (!holds(ref.id())) {
                    return;
                }
                // The nbt is null where no block entity was saved. in() then reads what the state
                // shows.
                Map<String, Integer> items = in(ref, nbt.get(key(baseX + x, baseY + y, baseZ + z)));
                if (items.isEmpty()) {
                    return;
                }
                // With a null placed, nothing counts as done.
                boolean settled = placed != null && placed.at(baseX + x, baseY + y, baseZ + z);
                items.forEach((item, count) -> {
                    wanted.merge(item, count, Integer::sum);
                    if (settled) {
                        done.merge(item, count, Integer::sum);
                    }
                });
            });
        });
        // This runs after all sums are taken, so the per-banner counts are collapsed once.
        keepOneOfEachPattern(wanted, done);
        return new Counts(wanted, done);
    }

    /**
     * The items one block holds, by item id, read from its block entity and
     * from its state where the nbt does not carry them.
     */
    public static Map<String, Integer> in(BlockStateRef ref, CompoundTag nbt) {
        // Each pattern item counts 1 per banner, however many of its layers use it.
        if (BannerDesigns.isBanner(ref.id())) {
            Map<String, Integer> items = new HashMap<>();
            for (String pattern : BannerDesigns.patternItems(BannerDesigns.layers(nbt))) {
                items.put(pattern, 1);
            }
            return items;
        }
        Map<String, Integer> items = new HashMap<>();
        if (ref.id().equals(CHISELED_BOOKSHELF)) {
            String[] slots = shelfSlots(nbt);
            for (int slot = 0; slot < BOOKSHELF_SLOTS; slot++) {
                String book = slots[slot];
                // An item in the nbt wins. A slot the state marks occupied but the nbt lacks
                // counts as a plain book; slot 2 occupied with no entry gives one minecraft:book.
                if (book == null && "true".equals(ref.properties().get("slot_" + slot + "_occupied"))) {
                    book = SHELF_BOOK;
                }
                if (book != null) {
                    items.merge(book, 1, Integer::sum);
                }
            }
        } else if (ref.id().equals(LECTERN)) {
            // A book id from the nbt wins. has_book alone counts as a writable book. Air is never
            // counted.
            String book = nbt == null ? ""
                    : Nbt.getCompound(nbt, "Book").map(b -> Nbt.string(b, "id", "")).orElse("");
            if (book.isEmpty() && "true".equals(ref.properties().get("has_book"))) {
                book = LECTERN_BOOK;
            }
            if (!book.isEmpty() && !book.equals("minecraft:air")) {
                items.put(book, 1);
            }
        } else if (ref.id().equals(RESPAWN_ANCHOR)) {
            int charges = readNumber(ref.properties().get("charges"));
            if (charges > 0) {
                // charges=3 asks for 3 glowstone. Missing, negative or unreadable values ask for
                // none.
                items.put("minecraft:glowstone", charges);
            }
        } else if (ref.id().equals(SHELF_MUSHROOM)) {
            int age = readNumber(ref.properties().get("age"));
            if (age > 0) {
                // The age number is the bone meal count.
                items.put("minecraft:bone_meal", age);
            }
        } else if (ref.id().equals(END_PORTAL_FRAME)) {
            if ("true".equals(ref.properties().get("eye"))) {
                items.put("minecraft:ender_eye", 1);
            }
        } else if (ref.id().equals(JUKEBOX)) {
            // A jukebox is read from nbt only, with no state fallback.
            String disc = nbt == null ? ""
                    : Nbt.getCompound(nbt, "RecordItem").map(b -> Nbt.string(b, "id", "")).orElse("");
            if (!disc.isEmpty() && !disc.equals("minecraft:air")) {
                items.put(disc, 1);
            }
        }
        return items;
    }

    /**
     * A bookshelf's content from its nbt, slot by slot; null means the slot
     * is empty.
     */
    public static String[] shelfSlots(CompoundTag nbt) {
        String[] slots = new String[BOOKSHELF_SLOTS];
        // All six slots stay null when there is no nbt or no Items list.
        ListTag items = nbt == null ? null : Nbt.getList(nbt, "Items").orElse(null);
        if (items == null) {
            return slots;
        }
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = Nbt.getCompound(items, i).orElse(null);
            if (entry == null) {
                continue;
            }
            // A missing Slot reads as -1 and is dropped with the other out-of-range slots. A
            // repeated slot keeps the later entry.
            int slot = Nbt.getByte(entry, "Slot").orElse((byte) -1);
            String id = Nbt.getString(entry, "id").orElse("");
            if (slot >= 0 && slot < slots.length && !id.isEmpty() && !id.equals("minecraft:air")) {
                slots[slot] = id;
            }
        }
        return slots;
    }

    /**
     * Adds the books that the block state shows but the nbt lacks; true when
     * something was added.
     */
    public static boolean fillMissing(BlockStateRef ref, CompoundTag nbt) {
        // Without nbt nothing can be added, and the result is false.
        if (nbt == null) {
            return false;
        }
        if (ref.id().equals(CHISELED_BOOKSHELF)) {
            String[] slots = shelfSlots(nbt);
            ListTag items = Nbt.getList(nbt, "Items").orElse(null);
            boolean changed = false;
            for (int slot = 0; slot < BOOKSHELF_SLOTS; slot++) {
                if (slots[slot] == null && "true".equals(ref.properties().get("slot_" + slot + "_occupied"))) {
                    // The Items list is created only when a book is really added, so otherwise the
                    // nbt stays as it was.
                    if (items == null) {
                        items = new ListTag();
                        nbt.put("Items", items);
                    }
                    CompoundTag entry = buildBook(SHELF_BOOK);
                    entry.putByte("Slot", (byte) slot);
                    items.add(entry);
                    changed = true;
                }
            }
            return changed;
        }
        if (ref.id().equals(LECTERN) && "true".equals(ref.properties().get("has_book"))
                && Nbt.getCompound(nbt, "Book").isEmpty()) {
            nbt.put("Book", buildBook(LECTERN_BOOK));
            return true;
        }
        return false;
    }

    private static boolean holdsAny(PalettedSection sec) {
        for (BlockStateRef ref : sec.paletteView()) {
            if (holds(ref.id())) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(String id) {
        return BLOCKS.contains(id) || BannerDesigns.isBanner(id);
    }

    /**
     * Each banner pattern item counts once on both sides, however many
     * banners use it.
     */
    private static void keepOneOfEachPattern(Map<String, Integer> wanted, Map<String, Integer> done) {
        // Iterates over a copy of the keys, since the loop writes into wanted.
        for (String id : List.copyOf(wanted.keySet())) {
            if (!id.endsWith("_banner_pattern")) {
                continue;
            }
            // Must be read before wanted is reset to 1. With wanted 3 and done 2, done is removed;
            // with 3 and 3, both become 1.
            boolean complete = done.getOrDefault(id, 0) >= wanted.get(id);
            wanted.put(id, 1);
            if (complete) {
                done.put(id, 1);
            } else {
                done.remove(id);
            }
        }
    }

    /** A counter number out of a state text; 0 when it is missing or bogus. */
    private static int readNumber(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Negative numbers clamp to 0.
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static CompoundTag buildBook(String id) {
        CompoundTag book = new CompoundTag();
        book.putString("id", id);
        book.putInt("count", 1);
        return book;
    }

    private static long key(int x, int y, int z) {
        // Each axis gets 21 bits, so packed keys are distinct only for 0 to 2097151; (1,2,3) packs
        // to 1<<42 | 2<<21 | 3.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }
}
