package com.brivezo.schematic;

import java.nio.file.Path;

/** A schematic file picked from a source, with what the library shows of it. */
public record SchematicFile(Path path, String name, long size, long modifiedMillis, String formatLabel) {}
