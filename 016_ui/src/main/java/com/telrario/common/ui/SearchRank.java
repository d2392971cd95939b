/*
 * Normalises typed search text and ranks an entry's display name and identifier against it. Lower
 * scores mean better matches, and NONE marks an entry to hide.
 */
package com.telrario.common.ui;

import java.util.Locale;

public final class SearchRank {
    private SearchRank() {}

    public static final int NONE = Integer.MAX_VALUE;

    /**
     * Strips and lower-cases the input, then rewrites the exact query "none" as "air". A null
     * input becomes the empty query.
     */
    public static String query(String typed) {
        String q = typed == null ? "" : typed.strip().toLowerCase(Locale.ROOT);
        return q.equals("none") ? "air" : q;
    }

    // lower is better: exact, prefix, word start, substring, then NONE
    public static int score(String q, String name, String id) {
        // An empty query scores every entry 0, so nothing is filtered out and ties keep their
        // order.
        if (q.isEmpty()) return 0;
        String n    = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String full = id == null ? "" : id.toLowerCase(Locale.ROOT);
        int colon   = full.indexOf(':');
        // Part after the namespace colon, with underscores read as spaces. "minecraft:oak_log"
        // gives path "oak_log" and spaced "oak log".
        String path = colon < 0 ? full : full.substring(colon + 1);
        String spaced = path.replace('_', ' ');

        if (n.equals(q) || full.equals(q) || path.equals(q) || spaced.equals(q)) return 0;
        if (n.startsWith(q) || full.startsWith(q)
                || path.startsWith(q) || spaced.startsWith(q)) return 1;
        if (wordStarts(n, q) || wordStarts(spaced, q)) return 2;
        if (n.contains(q) || full.contains(q) || spaced.contains(q)) return 3;
        return NONE;
    }

    /**
     * Checks the text after each space, so only second and later words count. For "oak log" and
     * query "log" the score is 2, while a match on the first word was already caught as a prefix.
     */
    private static boolean wordStarts(String text, String q) {
        for (int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            if (text.startsWith(q, i + 1)) return true;
        }
        return false;
    }
}
