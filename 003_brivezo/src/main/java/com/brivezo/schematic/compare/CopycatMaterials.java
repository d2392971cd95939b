package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;

/**
 * The materials spent on copycat blocks: blocks whose stored block state makes
 * them render as something else.
 *
 * <p>A single-material copycat stores the spent item under {@code "Item"} and
 * the block it renders as under {@code "Material"}; multi-part copycats carry a
 * {@code material_data} map of part id to {@code material} and
 * {@code consumedItem}.
 */
public final class CopycatMaterials {

    /** The part key of a single-material copycat. */
    public static final String WHOLE = "";

    private CopycatMaterials() {
    }

    /** Extra items demanded by the schematic's copycat block entities, by item id. */
    public static Map<String, Integer> extras(Schematic schematic) {
        Map<String, Integer> extra = new HashMap<>();
        for (BlockEntityData blockEntity : schematic.blockEntities()) {
            if (blockEntity.nbt() != null) add(blockEntity.nbt(), extra);
        }
        return extra;
    }

    /** As {@link #extras}, for one block entity. */
    public static Map<String, Integer> of(CompoundTag nbt) {
        Map<String, Integer> extra = new HashMap<>();
        if (nbt != null) add(nbt, extra);
        return extra;
    }

    /**
     * The wanted counts already covered by what is standing, per item id;
     * ids with nothing covered are left out.
     */
    public static Map<String, Integer> done(Map<String, Integer> wanted,
                                            Map<String, Integer> standing) {
        Map<String, Integer> carried = new HashMap<>();
        wanted.forEach((id, count) -> {
            // Only the part of the wanted count that stands is kept: wanting 5 with 3 standing
            // carries 3. Ids with none standing are omitted.
            int kept = Math.min(count, standing.getOrDefault(id, 0));
            if (kept > 0) carried.put(id, kept);
        });
        return carried;
    }

    /**
     * Each part a copycat wants, as the block it renders as; the {@link #WHOLE}
     * key marks a single-material copycat. Empty for an unwrapped block.
     */
    public static Map<String, String> parts(CompoundTag nbt) {
        // A TreeMap keeps the parts in sorted key order whatever order the NBT has.
        Map<String, String> parts = new TreeMap<>();
        if (nbt == null) {
            return parts;
        }
        // The whole-block part needs an "Item" compound and a non-empty material.
        if (Nbt.getCompound(nbt, "Item").isPresent()) {
            Nbt.getCompound(nbt, "Material")
                    .map(CopycatMaterials::material)
                    .filter(shown -> !shown.isEmpty())
                    .ifPresent(shown -> parts.put(WHOLE, shown));
        }
        // Multi-part copycats keep one material per part under material_data.
        Nbt.getCompound(nbt, "material_data").ifPresent(partData -> {
            for (String key : Nbt.keySet(partData)) {
                Nbt.getCompound(partData, key)
                        .flatMap(part -> Nbt.getCompound(part, "material"))
                        .map(CopycatMaterials::material)
                        .filter(shown -> !shown.isEmpty())
                        .ifPresent(shown -> parts.put(key, shown));
            }
        });
        return parts;
    }

    /** The block a material descriptor names, without its state properties. */
    public static String block(String material) {
        int bracketIndex = material.indexOf('[');
        return bracketIndex < 0 ? material : material.substring(0, bracketIndex);
    }

    /**
     * Whether the standing parts differ from the wanted ones. When
     * {@code turned}, only the count of each block is compared, ignoring states
     * and which part holds which.
     */
    public static boolean differs(Map<String, String> wanted, Map<String, String> standing,
                                  boolean turned) {
        // A copycat with no wanted parts never counts as differing.
        if (wanted.isEmpty()) {
            return false;
        }
        // When turned, {a: oak_planks[axis=x], b: stone} matches {a: stone, b:
        // oak_planks[axis=z]}: both hold one oak_planks and one stone.
        return !turned ? !wanted.equals(standing)
                : !toBlockCounts(wanted).equals(toBlockCounts(standing));
    }

    /** The schematic whose parts are cached, and those parts by cell. */
    private static WeakReference<Schematic> filledFor = new WeakReference<>(null);
    private static Map<Long, Map<String, String>> filled = Map.of();

    /**
     * The parts wanted at a cell, or null when there are none; the parts of a
     * schematic are collected once and reused until the schematic changes.
     */
    public static synchronized Map<String, String> filledAt(Schematic schematic,
                                                            int x, int y, int z) {
        // The schematic is compared by identity. A collected schematic reads back as null, so the
        // map is rebuilt for any non-null schematic.
        if (filledFor.get() != schematic) {
            Map<Long, Map<String, String>> found = new HashMap<>();
            for (BlockEntityData blockEntity : schematic.blockEntities()) {
                Map<String, String> cellParts = parts(blockEntity.nbt());
                if (!cellParts.isEmpty()) {
                    found.put(cell(blockEntity.x(), blockEntity.y(), blockEntity.z()), cellParts);
                }
            }
            filled = found;
            filledFor = new WeakReference<>(schematic);
        }
        return filled.isEmpty() ? null : filled.get(cell(x, y, z));
    }

    private static long cell(int x, int y, int z) {
        // Each axis keeps its low 21 bits (x = -1 becomes 0x1FFFFF). Coordinates outside
        // -1048576..1048575 therefore share keys with others.
        return (x & 0x1FFFFFL) | ((y & 0x1FFFFFL) << 21) | ((z & 0x1FFFFFL) << 42);
    }

    static void add(CompoundTag nbt, Map<String, Integer> extra) {
        // The single item counts only when a "Material" compound is present. Part items count
        // whether or not a material is set.
        boolean wrapped = Nbt.getCompound(nbt, "Material").isPresent();
        // A single-material copycat costs its stored item once it has a material.
        if (wrapped) {
            Nbt.getCompound(nbt, "Item").ifPresent(item -> count(item, extra));
        }
        Nbt.getCompound(nbt, "material_data").ifPresent(parts -> {
            for (String key : Nbt.keySet(parts)) {
                Nbt.getCompound(parts, key)
                        .flatMap(p -> Nbt.getCompound(p, "consumedItem"))
                        .ifPresent(item -> count(item, extra));
            }
        });
    }

    /** The block a state names, with its sorted properties, as a stable string. */
    private static String material(CompoundTag state) {
        String name = Nbt.string(state, "Name", "");
        // An empty or base material contributes nothing to compare.
        if (name.isEmpty() || name.equals("minecraft:air") || name.endsWith(":copycat_base")) {
            return "";
        }
        CompoundTag properties = Nbt.getCompound(state, "Properties").orElse(null);
        if (properties == null || Nbt.keySet(properties).isEmpty()) {
            return name;
        }
        StringBuilder builder = new StringBuilder(name).append('[');
        // Properties are sorted so that the same state always gives the same string, e.g.
        // "minecraft:oak_stairs[facing=north,half=bottom]".
        for (String key : new TreeSet<>(Nbt.keySet(properties))) {
            // A comma goes before every property except the first.
            if (builder.charAt(builder.length() - 1) != '[') {
                builder.append(',');
            }
            builder.append(key).append('=').append(Nbt.string(properties, key, ""));
        }
        return builder.append(']').toString();
    }

    private static Map<String, Integer> toBlockCounts(Map<String, String> parts) {
        Map<String, Integer> result = new HashMap<>();
        for (String material : parts.values()) {
            result.merge(block(material), 1, Integer::sum);
        }
        return result;
    }

    private static String itemId(CompoundTag item) {
        String id = Nbt.string(item, "id", "");
        return id.equals("minecraft:air") ? "" : id;
    }

    private static void count(CompoundTag item, Map<String, Integer> extra) {
        String id = Nbt.string(item, "id", "");
        if (id.isEmpty() || id.equals("minecraft:air")) return;
        // Older saves use "Count"; current ones "count". Missing = one item.
        int amount = Nbt.getInt(item, "count")
                .orElseGet(() -> Nbt.getInt(item, "Count").orElse(1));
        if (amount > 0) extra.merge(id, amount, Integer::sum);
    }

}
