package com.brivezo.schematic;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPreprocessor;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.KeptCells;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the list of schematics placed in the world. A minimal add/remove/list
 * management layer.
 */
public final class SchematicManager {

    /**
     * Keyed by id. A ConcurrentHashMap makes no promise about iteration order, so all() and
     * snapshot() are not in insertion order.
     */
    private static final Map<Integer, LoadedSchematic> LOADED = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and only go up; an id freed by remove or clear is never handed out again.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private SchematicManager() {}

    /** Register a schematic at its placement and return it. */
    public static LoadedSchematic add(String name, Schematic schematic, Placement placement) {
        return add(name, schematic, placement, null);
    }

    /** Register a schematic at its placement, remembering its source file, and return it. */
    public static LoadedSchematic add(String name, Schematic schematic, Placement placement, Path sourcePath) {
        return add(name, schematic, placement, sourcePath, null);
    }

    /** Register a schematic, also carrying its block swaps (if any). */
    public static LoadedSchematic add(String name, Schematic schematic, Placement placement, Path sourcePath, BlockSwaps swaps) {
        return add(name, schematic, placement, sourcePath, swaps, null);
    }

    /** {@link #add(String, Schematic, Placement, Path, BlockSwaps)}, also carrying kept cells (if any). */
    public static LoadedSchematic add(String name, Schematic schematic, Placement placement, Path sourcePath, BlockSwaps swaps, KeptCells kept) {
        int id = NEXT_ID.getAndIncrement();
        LoadedSchematic loaded = new LoadedSchematic(id, name, schematic, placement, sourcePath);
        if (swaps != null) loaded.setBlockSwaps(swaps);
        if (kept != null) loaded.setKeptCells(kept);
        LOADED.put(id, loaded);
        // Bumped after the entry is in the map, so anything reacting to the change can already
        // find it.
        Changes.bump();

        // Submitted only after registration, with swaps and kept cells already set.
        SurvivalPreprocessor.submit(loaded);
        return loaded;
    }

    /** Remove a schematic by id. */
    public static void remove(int id) {
        // Removing an unknown id is a no-op for the map, but still bumps the change counter.
        LOADED.remove(id);
        Changes.bump();
    }

    public static void clear() {
        LOADED.clear();
        Changes.bump();
    }

    public static LoadedSchematic get(int id) {
        return LOADED.get(id);
    }

    public static Collection<LoadedSchematic> all() {
        // A read-only live view: later adds and removes show through it. Use snapshot() for a
        // stable copy.
        return Collections.unmodifiableCollection(LOADED.values());
    }

    public static List<LoadedSchematic> snapshot() {
        return new ArrayList<>(LOADED.values());
    }

    public static int count() {
        return LOADED.size();
    }
}
