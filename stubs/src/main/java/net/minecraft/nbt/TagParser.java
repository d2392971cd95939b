// Stand-in for the game's SNBT parser: text such as {id:"minecraft:chest",Items:[{Slot:0b}]} to tags.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[dD]?");
    /**
     * Only a lower-case e starts an exponent here, so 1E5 stays text; the game matches these
     * number forms ignoring case.
     */
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fF]");
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bBsSlL]?)");

    private final StringReader reader;

    private TagParser(StringReader reader) { this.reader = reader; }

    /** The whole text as one compound; anything after it is an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        return fully(text, '{', ':', '}');
    }

    /** An item's components as commands write them after its id, [name=value,…], as one compound by name. */
    public static CompoundTag parseComponents(String text) throws CommandSyntaxException {
        return fully(text, '[', '=', ']');
    }

    private static CompoundTag fully(String text, char open, char separator, char close) throws CommandSyntaxException {
        TagParser p = new TagParser(new StringReader(text));
        CompoundTag tag = p.compound(open, separator, close);
        p.reader.skipWhitespace();
        if (p.reader.canRead()) throw CommandSyntaxException.error("Unexpected trailing data", p.reader);
        return tag;
    }

    private CompoundTag compound(char open, char separator, char close) throws CommandSyntaxException {
        expect(open);
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != close) {
            reader.skipWhitespace();
            String key = reader.canRead() && StringReader.isQuotedStringStart(reader.peek())
                    ? reader.readQuotedString() : reader.readUnquotedString();
            if (key.isEmpty()) throw CommandSyntaxException.error("Expected key", reader);
            expect(separator);
            tag.put(key, value());
            if (!separator()) break;
        }
        expect(close);
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.error("Expected value", reader);
        char c = reader.peek();
        if (c == '{') return compound('{', ':', '}');
        if (c == '[') return listOrArray();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw CommandSyntaxException.error("Expected value", reader);
        Tag t = scalar(word);
        return t != null ? t : StringTag.valueOf(word);
    }

    private static Tag scalar(String w) {
        try {
            if (FLOAT.matcher(w).matches()) return FloatTag.valueOf(Float.parseFloat(w.substring(0, w.length() - 1)));
            var m = INTEGER.matcher(w);
            if (m.matches()) {
                String digits = m.group(1).isEmpty() ? w : w.substring(0, w.length() - 1);
                return switch (m.group(1).toLowerCase()) {
                    case "b" -> ByteTag.valueOf(Byte.parseByte(digits));
                    case "s" -> ShortTag.valueOf(Short.parseShort(digits));
                    case "l" -> LongTag.valueOf(Long.parseLong(digits));
                    default -> IntTag.valueOf(Integer.parseInt(digits));
                };
            }
            if (DOUBLE.matcher(w).matches()) {
                char last = w.charAt(w.length() - 1);
                return DoubleTag.valueOf(Double.parseDouble(last == 'd' || last == 'D' ? w.substring(0, w.length() - 1) : w));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        if (w.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (w.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return null;
    }

    private Tag listOrArray() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            char kind = reader.read();
            reader.skip();
            List<Tag> items = elements();
            int n = items.size();
            try {
                switch (kind) {
                    // Each numeric element is cast down to the array's type here, so an
                    // out-of-range or fractional value is cut to fit; the game rejects such
                    // elements.
                    case 'B': { byte[] a = new byte[n]; for (int i = 0; i < n; i++) a[i] = ((NumericTag) items.get(i)).byteValue(); return new ByteArrayTag(a); }
                    case 'I': { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = ((NumericTag) items.get(i)).intValue(); return new IntArrayTag(a); }
                    default: { long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = ((NumericTag) items.get(i)).longValue(); return new LongArrayTag(a); }
                }
            } catch (ClassCastException e) {
                throw CommandSyntaxException.error("Expected numbers in array", reader);
            }
        }
        return new ListTag(elements());
    }

    /** Values up to and including the closing bracket. */
    private List<Tag> elements() throws CommandSyntaxException {
        List<Tag> items = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            items.add(value());
            if (!separator()) break;
        }
        expect(']');
        return items;
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.error("Expected '" + c + "'", reader);
        reader.skip();
    }
}
