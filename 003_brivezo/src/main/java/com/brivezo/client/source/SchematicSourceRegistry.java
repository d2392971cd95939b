package com.brivezo.client.source;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The schematic sources the main menu offers, in the order they were registered. */
public final class SchematicSourceRegistry {
    private static final List<SchematicSource> SOURCES = new CopyOnWriteArrayList<>();

    private SchematicSourceRegistry() {}

    public static void register(SchematicSource source) {
        SOURCES.add(source);
    }

    public static List<SchematicSource> all() {
        return List.copyOf(SOURCES);
    }
}
