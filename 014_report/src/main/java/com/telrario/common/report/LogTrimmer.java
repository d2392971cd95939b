package com.telrario.common.report;

import java.util.List;

/**
 * Cuts a log down for sending. Keeps what tends to carry the meaning (the head, the tail, and
 * the lines around anything mentioning a participating mod's package) and replaces each skipped
 * run of lines with a gap marker. If the result is still too long, the middle is cut out.
 *
 * <p>Kept as a pure function with ints for the window sizes so a test can check it without
 * having to generate megabytes.
 */
public final class LogTrimmer {

    private LogTrimmer() {
    }

    /** Lines kept from the start. */
    static final int HEAD = 500;

    /** Lines kept from the end. */
    static final int TAIL = 5000;

    /** Lines kept on either side of any line mentioning a participating mod. */
    static final int AROUND = 100;

    /** Past this the log always gets cut, whatever the line count. */
    public static final int MAX_CHARS = 4 * 1024 * 1024;

    /** Trim {@code log} with the default window sizes and {@link #MAX_CHARS}. */
    public static String trim(String log, List<String> packages) {
        return trim(log, packages, HEAD, TAIL, AROUND, MAX_CHARS);
    }

    /**
     * Keeps the head, the tail, and the lines around any line that looks like a frame in one of
     * {@code packages} (matched as {@code package.}). Each run of dropped lines collapses to one
     * gap marker.
     */
    static String trim(String log, List<String> packages, int head, int tail, int around,
                       int maxChars) {
        if (log == null || log.isEmpty()) return "";
        // The -1 keeps a trailing empty string, so a log ending in a newline still ends in one;
        // "\r\n" comes out as "\n".
        String[] lines = log.split("\\r?\\n", -1);
        int n = lines.length;
        boolean[] keep = new boolean[n];
        // Head, tail and mod windows may overlap; a line is kept if any of them covers it.
        for (int i = 0; i < Math.min(head, n); i++) keep[i] = true;
        for (int i = Math.max(0, n - tail); i < n; i++) keep[i] = true;
        for (int i = 0; i < n; i++) {
            if (isModFrame(lines[i], packages)) {
                // Inclusive on both sides: up to 2 × around + 1 lines per frame, clipped at the
                // ends.
                for (int j = Math.max(0, i - around); j <= Math.min(n - 1, i + around); j++) {
                    keep[j] = true;
                }
            }
        }
        StringBuilder out = new StringBuilder();
        int skipped = 0;
        for (int i = 0; i < n; i++) {
            if (!keep[i]) {
                skipped++;
                continue;
            }
            if (skipped > 0) {
                out.append(gap(skipped)).append('\n');
                skipped = 0;
            }
            out.append(lines[i]);
            if (i < n - 1) out.append('\n');
        }
        if (skipped > 0) out.append(gap(skipped));
        // A log of few, very long lines can survive the line cut whole; cut its middle then,
        // keeping a quarter from the front and the rest from the back.
        if (out.length() <= maxChars) return out.toString();
        String marker = "\n… cut to fit …\n";
        // With the default 4,194,304 the front is 1,048,576, the marker 16 chars and the back
        // 3,145,712, so the result is exactly maxChars chars. maxChars must be at least 21, or
        // back goes negative.
        int front = maxChars / 4;
        int back = maxChars - front - marker.length();
        return out.substring(0, front) + marker + out.substring(out.length() - back);
    }

    /** A line with {@code "at "} that mentions one of the packages. */
    private static boolean isModFrame(String line, List<String> packages) {
        // Any "at " in the line counts, not only a frame's leading one. An empty package list
        // never matches.
        int at = line.indexOf("at ");
        if (at < 0) return false;
        for (String p : packages) {
            if (line.contains(p + ".")) return true;
        }
        return false;
    }

    static String gap(int lines) {
        // Grouped in the default locale, for example "… 1,234 lines left out …" in English.
        return "… " + String.format("%,d", lines) + (lines == 1 ? " line" : " lines") + " left out …";
    }
}
