package com.brivezo.schematic;

/** The schematic file last picked to load. */
public final class ActiveSchematic {

    private static volatile SchematicFile current;

    private ActiveSchematic() {}

    public static void set(SchematicFile file) {
        current = file;
    }
}
