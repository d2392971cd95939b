// Stand-in for the game's NBT byte array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Implements only Tag; the game's array tags are collection tags with element access.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsArray() { return data; }

    public int size() { return data.length; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public Optional<byte[]> asByteArray() { return Optional.of(data); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("b");
        return b.append(']').toString();
    }
}
