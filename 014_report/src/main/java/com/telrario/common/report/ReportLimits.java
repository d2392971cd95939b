package com.telrario.common.report;

import java.util.ArrayList;
import java.util.List;

/** Size caps on report text, centralised so the screen and the payload agree on what fits. */
public final class ReportLimits {
    /** The report's own trace field. */
    public static final int TRACE_CHARS = 128 * 1024;
    /** Most entries in the mod list. */
    public static final int MODS = 4_000;
    /** Most diagnostic lines, and most characters per line. */
    public static final int DIAGNOSTIC_LINES = 2_000;
    public static final int DIAGNOSTIC_CHARS = 500;

    private ReportLimits() {}

    /** Keeps a trace's head, cut at a line break where possible, with a note of how much was
     *  left out. */
    static String trace(String trace) {
        if (trace == null || trace.length() <= TRACE_CHARS) {
            return trace;
        }
        String marker = leftOut(trace.length());
        // The cut leaves room for the widest possible marker, so the result never exceeds
        // TRACE_CHARS. For example, a 200,000-character trace cut at index 131,000 gives
        // "… 69000 characters left out …".
        int cut = trace.lastIndexOf('\n', TRACE_CHARS - marker.length());
        // There is no usable line break (none found, or only at index 0), so the cut is made
        // mid-line.
        if (cut <= 0) {
            cut = TRACE_CHARS - marker.length();
        }
        return trace.substring(0, cut) + leftOut(trace.length() - cut);
    }

    /** The note that ends a cut trace. */
    private static String leftOut(int chars) {
        return "\n… " + chars + " characters left out …";
    }

    static List<String> diagnostics(List<String> lines) {
        if (lines == null) {
            return null;
        }
        // One line is kept free for the note on how many lines were left out.
        List<String> out = new ArrayList<>(Math.min(lines.size(), DIAGNOSTIC_LINES));
        // For example, 2,500 lines keep 1,999 plus a note of 501 left out, which makes 2,000.
        int keep = lines.size() <= DIAGNOSTIC_LINES ? lines.size() : DIAGNOSTIC_LINES - 1;
        for (int i = 0; i < keep; i++) {
            String line = lines.get(i);
            // A long line becomes 499 characters plus "…", so it is exactly 500.
            out.add(line.length() <= DIAGNOSTIC_CHARS ? line : line.substring(0, DIAGNOSTIC_CHARS - 1) + "…");
        }
        if (keep < lines.size()) {
            out.add("… " + (lines.size() - keep) + " lines left out …");
        }
        return out;
    }

    static <T> List<T> mods(List<T> mods) {
        // Lists within the cap are returned as is. A cut list is copied instead of kept as a view,
        // and List.copyOf rejects null elements.
        return mods == null || mods.size() <= MODS ? mods : List.copyOf(mods.subList(0, MODS));
    }
}
