// Stand-in for the game's NBT string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public StringTag copy() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public Optional<String> asString() { return Optional.of(value); }

    @Override public String toString() { return quote(value); }

    /** The value as an SNBT string literal. */
    public static String quote(String s) {
        // Always double quotes here; the game switches to single quotes for text that holds a
        // double quote.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }
}
