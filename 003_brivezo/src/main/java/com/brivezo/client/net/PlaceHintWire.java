/*
 * Builds the byte payload for an Easy Place hint. The layout is a version byte, the x, y and z
 * coordinates as ints, and the block state as modified UTF-8 with a two-byte length. For example,
 * a 15-character ASCII state encodes to 1 + 12 + 2 + 15 = 30 bytes.
 */
package com.brivezo.client.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Encodes an Easy Place hint: a block position plus the block state about to be placed there. */
public final class PlaceHintWire {
    public static final String CHANNEL = "telrario:place_hint";
    static final int VERSION = 1;

    public static final int MAX_STATE = 512;

    private PlaceHintWire() {
    }

    /**
     * Rejects a state longer than MAX_STATE characters before anything is written.
     */
    public static byte[] encode(int x, int y, int z, String state) {
        if (state.length() > MAX_STATE) {
            throw new IllegalArgumentException("state too long");
        }
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeUTF(state);
        } catch (IOException e) {
            // Writing to an in-memory stream does not throw, but the checked exception is wrapped
            // so that callers are not forced to handle it.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

}
