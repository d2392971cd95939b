// Stand-in for the game's NBT int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * New each call; the game caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public byte getId() { return TAG_INT; }

    @Override public IntTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + ""; }
}
