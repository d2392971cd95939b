package com.telrario.common.rules;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * What one server forbids, what it caps, and what it has to say.
 *
 * <p><b>Formatting codes are stripped on receive</b>, not stored.
 *
 * @param off features the server forbids, by id
 * @param limits caps by id; anything absent is uncapped
 * @param message a sentence for the player, possibly empty
 */
public record Rules(Set<String> off, Map<String, Integer> limits, String message) {
    /** The longest message kept; longer ones are cut. */
    static final int MESSAGE_MAX = 256;

    /** No policy: nothing forbidden, no caps, no message. */
    public static final Rules NONE = new Rules(Set.of(), Map.of(), "");

    /**
     * Both collections are copied, so the caller cannot change the rules afterwards.
     * The message is stripped of surrounding blanks and cut to {@link #MESSAGE_MAX}.
     */
    public Rules {
        // Set.copyOf and Map.copyOf throw NullPointerException for a null collection or a null
        // element, key or value.
        off = Set.copyOf(off);
        limits = Map.copyOf(limits);
        message = message == null ? "" : message.strip();
        // A 300-char message keeps its first 255 chars, loses trailing blanks, and gains the
        // ellipsis: at most 256 in all.
        if (message.length() > MESSAGE_MAX) {
            // One ellipsis, not dots: the char counts against the same cap as the rest.
            message = message.substring(0, MESSAGE_MAX - 1).stripTrailing() + "\u2026";
        }
    }

    /** Is this feature itself permitted? */
    public boolean allows(String feature) {
        return !off.contains(feature);
    }

    /** The server's cap for this id, or 0 if it has none. */
    public int limit(String id) {
        // Absent ids read as 0, the same as "no cap" in cap().
        return limits.getOrDefault(id, 0);
    }

    /**
     * The value to use: the server's cap clamps our own choice, and unlisted means
     * unlimited.
     */
    public int cap(String id, int own) {
        int max = limit(id);
        // Own 64 with cap 16 gives 16. With no cap (0) it gives 64.
        return max > 0 ? Math.min(own, max) : own;
    }

    /** Does this forbid or cap anything? */
    public boolean restrictsAnything() {
        return !off.isEmpty() || !limits.isEmpty();
    }

    /** Is there something to tell the player? */
    public boolean hasMessage() {
        return !message.isEmpty();
    }

    // ── The wire ───────────────────────────────────────────────────────────
    //
    //   u8   version
    //   u16  feature count, then per feature:
    //          string  feature id
    //          bool    allowed
    //   u16  limit count, then per limit:
    //          string  limit id
    //          i32     cap
    //   string  message
    //
    // Strings are modified UTF-8 with a u16 length.

    /** Decode; throws on a version this build doesn't speak or on truncated data. */
    public static Rules decode(byte[] data) throws IOException {
        try (var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data))) {
            int version = in.readUnsignedByte();
            // Only version 1 is read with this layout.
            if (version != 1) {
                throw new IOException("unsupported rules version " + version);
            }
            java.util.Set<String> off = new java.util.HashSet<>();
            int features = in.readUnsignedShort();
            for (int i = 0; i < features; i++) {
                String feature = in.readUTF();
                // A feature listed more than once stays off if any entry says not allowed.
                if (!in.readBoolean()) off.add(feature);
            }
            java.util.Map<String, Integer> limits = new java.util.HashMap<>();
            int caps = in.readUnsignedShort();
            for (int i = 0; i < caps; i++) {
                String id = in.readUTF();
                int cap = in.readInt();
                // Zero or less means no cap.
                if (cap > 0) limits.put(id, cap);
            }
            return new Rules(off, limits, stripFormatting(in.readUTF()));
        } catch (java.io.EOFException e) {
            // Other IOExceptions, such as UTFDataFormatException for bad modified UTF-8, pass
            // through unwrapped.
            throw new IOException("truncated rules message", e);
        }
    }

    /** Remove every § code the message carries. */
    static String stripFormatting(String s) {
        // Drops each § and the char after it, and a lone trailing §: "§aHi§" becomes "Hi".
        return s.replaceAll("\u00A7.?", "");
    }
}
