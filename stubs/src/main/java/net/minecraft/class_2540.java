// Stand-in for the game's packet buffer (PacketByteBuf) under intermediary names: a growable byte buffer with VarInt-prefixed UTF-8 strings.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writeAt;
    private int readAt;

    public class_2540 method_10814(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // Only the encoded byte count is limited, with IllegalArgumentException; the game also
        // caps the string at 32767 characters and throws EncoderException.
        if (utf8.length > 32767 * 3) throw new IllegalArgumentException("String too big (was " + utf8.length + " bytes encoded, max " + 32767 * 3 + ")");
        method_10804(utf8.length);
        put(utf8);
        return this;
    }

    public String method_19772() {
        int length = method_10816();
        // No maximum length is checked on read, unlike the game's buffer.
        if (length < 0 || readAt + length > writeAt) throw new IndexOutOfBoundsException("string of " + length + " bytes past the end of the buffer");
        String s = new String(bytes, readAt, length, StandardCharsets.UTF_8);
        readAt += length;
        return s;
    }

    /** Writes a VarInt. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            put(new byte[] {(byte) ((value & 0x7F) | 0x80)});
            value >>>= 7;
        }
        put(new byte[] {(byte) value});
        return this;
    }

    /** Reads a VarInt. */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            if (readAt >= writeAt) throw new IndexOutOfBoundsException("VarInt past the end of the buffer");
            byte b = bytes[readAt++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Bytes not read yet. */
    public int readableBytes() {
        return writeAt - readAt;
    }

    private void put(byte[] data) {
        if (writeAt + data.length > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeAt + data.length));
        System.arraycopy(data, 0, bytes, writeAt, data.length);
        writeAt += data.length;
    }
}
