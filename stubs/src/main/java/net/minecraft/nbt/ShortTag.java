// Stand-in for the game's NBT short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always a new record here; the game reuses cached instances for small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }

    @Override public ShortTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "s"; }
}
