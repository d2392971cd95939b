/*
 * Remembers which missing-file notices have been given, in the order they were first added. Each
 * notice is keyed by an id built from the caller's key, the placement's file and its origin. add
 * reports whether any notice was new, so a caller can tell about each placement only once. drop
 * and contains look notices up by the same id.
 */
package com.brivezo.schematic.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The missing-file notices already told, identified by key, file and origin. */
final class MissingNotices {

    /** A missing-file notice already given: its key and the placement reported. */
    record Notice(String key, PlacementEntry entry) {}

    private final Map<String, Notice> told = new LinkedHashMap<>();

    static String id(String key, PlacementEntry entry) {
        // Key "k", file "a.schem" and origin 1, 2, 3 give "k|a.schem|1,2,3". Two distinct entry
        // objects with equal file and origin therefore share one notice.
        return key + "|" + entry.file + "|" + entry.originX + "," + entry.originY + "," + entry.originZ;
    }

    boolean add(String key, List<PlacementEntry> missing) {
        boolean added = false;
        for (PlacementEntry m : missing) {
            // putIfAbsent keeps the first notice for an id, so repeats neither replace it nor
            // count as added.
            if (told.putIfAbsent(id(key, m), new Notice(key, m)) == null) added = true;
        }
        return added;
    }

    void drop(String key, PlacementEntry entry) {
        told.remove(id(key, entry));
    }

    boolean contains(String key, PlacementEntry entry) {
        return told.containsKey(id(key, entry));
    }

    List<Notice> all() {
        return new ArrayList<>(told.values());
    }

    void clear() {
        told.clear();
    }

    static boolean same(PlacementEntry a, PlacementEntry b) {
        // Compares the same parts as id except the key, and handles a null file without throwing.
        return Objects.equals(a.file, b.file)
                && a.originX == b.originX && a.originY == b.originY && a.originZ == b.originZ;
    }
}
