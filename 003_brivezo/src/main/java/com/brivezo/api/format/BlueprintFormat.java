package com.brivezo.api.format;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One interchange format: reads a file into {@link BlueprintData} and,
 * when it can, writes one back.
 */
public interface BlueprintFormat {

    /** Key of the format. */
    String id();

    /** Human name for the UI. */
    String label();

    /** Accepted extensions without the dot. */
    String[] extensions();

    /** Decode. Throws {@code IOException} on bad input. */
    BlueprintData read(InputStream in) throws IOException;

    /** Whether {@link #write} is supported. */
    default boolean canWrite() { return false; }

    /** Encode. Fails unless the format can write. */
    default void write(BlueprintData data, OutputStream out) throws IOException {
        // This default goes with canWrite() returning false. A format that writes overrides both,
        // so callers can check canWrite() before calling this.
        throw new IOException(id() + " can't write");
    }
}
