package com.telrario.common.edit;

/**
 * Reduces a command to characters chat accepts. Disallowed characters are either written as a
 * {@code \\uXXXX} escape, or dropped: replaced by a space, with a section sign and the formatting
 * code after it removed.
 */
final class ChatSafe {
    private static final char SECTION = '§';

    /** Whether {@link #command(String)} escapes disallowed characters. */
    private static final boolean ESCAPES = true;

    private ChatSafe() {
    }

    /** A character chat accepts: not a control character, DEL or the section sign. */
    static boolean allowed(char c) {
        // Characters below a space are control characters, and 127 is DEL.
        return c != SECTION && c >= ' ' && c != 127;
    }

    /** Chat-safe form with disallowed characters escaped. */
    static String command(String s) {
        return command(s, ESCAPES);
    }

    /**
     * Chat-safe form. With {@code escapes} off, a disallowed character becomes a space, and a section
     * sign is dropped together with the letter or digit following it.
     */
    static String command(String s, boolean escapes) {
        int i = 0;
        while (i < s.length() && allowed(s.charAt(i))) i++;
        // When nothing needs changing, the same string comes back without a copy.
        if (i == s.length()) return s;

        var out = new StringBuilder(s.length() + 16).append(s, 0, i);
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (allowed(c)) {
                out.append(c);
            } else if (escapes) {
                out.append(String.format("\\u%04x", (int) c));
            } else if (c != SECTION) {
                out.append(' ');
            } else if (i + 1 < s.length() && Character.isLetterOrDigit(s.charAt(i + 1))) {
                // Skips the formatting code too, so "§c" vanishes as a whole.
                i++;
            }
            // else: a section sign without a formatting code after it is dropped.
        }
        return out.toString();
    }
}
