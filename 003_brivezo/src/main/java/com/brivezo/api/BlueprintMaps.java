/*
 * Turns a Schematic into a name-keyed map and back. toMap rejects sizes over MAX_CELLS, converts
 * the blocks through BuildprintFormats.toData, writes the keys in a fixed insertion order, and
 * encodes each entity as SNBT. fromMap checks the size and block entities first, then rebuilds the
 * blocks through BuildprintFormats.fromData, and only then parses and appends the entities. boxes
 * splits the flat regions array that toMap writes into separate six-int boxes.
 */
package com.brivezo.api;

import com.brivezo.api.format.BlueprintData;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;

/**
 * Converts between {@link Schematic} and a plain map of names to strings,
 * int arrays and string arrays.
 *
 * <p>Entities are stored as SNBT strings of their NBT, with position and
 * rotation written into the tag.
 */
final class BlueprintMaps {

    /** Largest number of cells a map may describe. */
    static final long MAX_CELLS = 1 << 26;

    private BlueprintMaps() {}

    /** regions: flat {@code [x1,y1,z1,x2,y2,z2, ...]} boxes, or null for one box over the whole bounds. */
    static Map<String, Object> toMap(Schematic s, int[] regions) {
        int w = s.width();
        int h = s.height();
        int l = s.length();
        // The long cast keeps the product from overflowing int. MAX_CELLS is 67,108,864, so
        // 512x256x512 passes exactly, while 512x257x512 returns null instead of throwing.
        if ((long) w * h * l > MAX_CELLS) {
            return null;
        }
        BlueprintData d = BuildprintFormats.toData(s);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", d.name());
        m.put("author", d.author());
        m.put("size", new int[] {w, h, l});
        m.put("palette", d.palette());
        m.put("blocks", d.blocks());
        // Putting a fresh HashMap here means edits to the returned map leave d's block entity map
        // untouched.
        m.put("blockEntities", new HashMap<>(d.blockEntities()));
        String[] entities = new String[s.entities().size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = entityTag(s.entities().get(i)).toString();
        }
        m.put("entities", entities);
        // Regions use inclusive corners, so a 4x3x5 schematic gets [0,0,0,3,2,4].
        m.put("regions", regions != null ? regions : new int[] {0, 0, 0, w - 1, h - 1, l - 1});
        return m;
    }

    /** Map -> Schematic. Throws {@code IllegalArgumentException} on missing or malformed data. */
    static Schematic fromMap(Map<String, Object> m) {
        if (m == null) {
            throw new IllegalArgumentException("no data");
        }
        int[] size = ints(m, "size");
        if (size.length != 3) {
            throw new IllegalArgumentException("size needs 3 numbers");
        }
        if ((long) size[0] * size[1] * size[2] > MAX_CELLS) {
            throw new IllegalArgumentException("bigger than " + MAX_CELLS + " cells");
        }
        Map<Integer, String> bes = new HashMap<>();
        // A missing or non-Map blockEntities value yields none. One entry that does not map an
        // Integer to a String rejects the whole map.
        if (m.get("blockEntities") instanceof Map<?, ?> raw) {
            for (var e : raw.entrySet()) {
                if (!(e.getKey() instanceof Integer i) || !(e.getValue() instanceof String snbt)) {
                    throw new IllegalArgumentException("blockEntities must map Integer to String");
                }
                bes.put(i, snbt);
            }
        }
        Schematic s;
        try {
            s = BuildprintFormats.fromData(new BlueprintData(
                    text(m, "name"), text(m, "author"),
                    size[0], size[1], size[2],
                    strings(m, "palette"), ints(m, "blocks"), bes));
        } catch (IOException e) {
            // The IOException is rewrapped with its message, so callers only need to handle
            // IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Entities are optional and are added only after the blocks are built.
        String[] entities = m.containsKey("entities") ? strings(m, "entities") : new String[0];
        for (String snbt : entities) {
            s.entities().add(entity(snbt));
        }
        return s;
    }

    /** The entity's NBT with its position and rotation written in as Pos and Rotation. */
    private static CompoundTag entityTag(EntityData e) {
        // Pos and Rotation are written into a copy, so the EntityData's own tag is not changed.
        CompoundTag tag = e.nbt().copy();
        ListTag pos = new ListTag();
        // Adding at the current size appends, which keeps the order x, y, z in Pos and yaw, pitch
        // in Rotation.
        pos.add(pos.size(), DoubleTag.valueOf(e.x()));
        pos.add(pos.size(), DoubleTag.valueOf(e.y()));
        pos.add(pos.size(), DoubleTag.valueOf(e.z()));
        tag.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(rot.size(), FloatTag.valueOf(e.yaw()));
        rot.add(rot.size(), FloatTag.valueOf(e.pitch()));
        tag.put("Rotation", rot);
        return tag;
    }

    private static EntityData entity(String snbt) {
        CompoundTag tag;
        try {
            tag = TagParser.parseCompoundFully(snbt);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad entity: " + e.getMessage(), e);
        }
        // A missing Pos becomes an empty list and so fails the three-value check below. A missing
        // Rotation leaves yaw and pitch at 0. The whole parsed tag, Pos and Rotation included,
        // becomes the entity's NBT.
        ListTag pos = Nbt.getList(tag, "Pos").orElse(new ListTag());
        if (Nbt.getString(tag, "id").isEmpty() || pos.size() < 3) {
            throw new IllegalArgumentException("entity without id or Pos");
        }
        ListTag rot = Nbt.getList(tag, "Rotation").orElse(new ListTag());
        return new EntityData(
                Nbt.getDouble(pos, 0).orElse(0d),
                Nbt.getDouble(pos, 1).orElse(0d),
                Nbt.getDouble(pos, 2).orElse(0d),
                rot.size() >= 1 ? Nbt.getFloat(rot, 0).orElse(0f) : 0f,
                rot.size() >= 2 ? Nbt.getFloat(rot, 1).orElse(0f) : 0f,
                tag);
    }

    private static String text(Map<String, Object> m, String key) {
        // A missing or non-String name or author becomes an empty string rather than an error.
        return m.get(key) instanceof String s ? s : "";
    }

    private static int[] ints(Map<String, Object> m, String key) {
        // Only a real int[] is accepted here; a list of numbers is rejected.
        if (m.get(key) instanceof int[] a) {
            return a;
        }
        throw new IllegalArgumentException(key + " must be an int[]");
    }

    private static String[] strings(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof String[] a) {
            return a;
        }
        // A collection holding only strings is accepted as well.
        if (v instanceof Collection<?> c && c.stream().allMatch(String.class::isInstance)) {
            return c.toArray(String[]::new);
        }
        throw new IllegalArgumentException(key + " must be a String[] or a list of Strings");
    }

    /** Splits a flat {@code [x1,y1,z1,x2,y2,z2, ...]} array into boxes; null when empty or not a multiple of 6. */
    static List<int[]> boxes(int[] flat) {
        // For example, 12 ints give two boxes and 7 ints give null. Each box is its own copy,
        // independent of flat.
        if (flat == null || flat.length == 0 || flat.length % 6 != 0) {
            return null;
        }
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < flat.length; i += 6) {
            out.add(Arrays.copyOfRange(flat, i, i + 6));
        }
        return out;
    }
}
