package com.brivezo.schematic.format;

import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A schematic file format: which files it claims, and its reader and writer. */
public interface SchematicFormat {

    String id();

    boolean matches(String fileName);

    default boolean canRead() { return true; }

    boolean canWrite();

    Schematic read(InputStream in) throws IOException;

    void write(Schematic schematic, OutputStream out) throws IOException;
}
