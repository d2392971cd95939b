// Stand-in for the game's NBT double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    /**
     * Always new; the game reuses one tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public DoubleTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "d"; }
}
