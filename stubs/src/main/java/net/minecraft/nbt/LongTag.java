// Stand-in for the game's NBT long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    /**
     * Always a new record here; the game reuses cached instances for small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public byte getId() { return TAG_LONG; }

    @Override public LongTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "L"; }
}
