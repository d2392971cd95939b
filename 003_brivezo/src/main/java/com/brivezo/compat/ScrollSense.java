package com.brivezo.compat;

import com.telrario.common.compat.InputCompat;

/**
 * The direction a wheel tick means, for scrolling the page, following macOS's
 * natural scrolling setting.
 */
public final class ScrollSense {

    /**
     * macOS's natural scrolling setting: assumed on for macOS until read,
     * and off elsewhere.
     */
    private static volatile boolean natural = InputCompat.MAC;

    static {
        // The read runs on a daemon thread, so loading this class doesn't wait for the process and
        // the thread never keeps the JVM alive.
        if (InputCompat.MAC) {
            Thread read = new Thread(ScrollSense::read, "buildprint-scroll-sense");
            read.setDaemon(true);
            read.start();
        }
    }

    private ScrollSense() {
    }

    /**
     * Reads the global {@code com.apple.swipescrolldirection} default through
     * {@code defaults read -g}. A failed read keeps the assumed value.
     */
    private static void read() {
        try {
            Process p = new ProcessBuilder("defaults", "read", "-g", "com.apple.swipescrolldirection")
                    .redirectErrorStream(true)
                    .start();
            // The output is read before waitFor, so the process can't stall on a full pipe. Error
            // text is merged into out, but a nonzero exit discards it.
            String out = new String(p.getInputStream().readAllBytes()).trim();
            if (p.waitFor() != 0) return;
            // Any output other than "0" counts as natural scrolling.
            natural = !"0".equals(out);
        } catch (Exception | LinkageError guessing) {
            // No answer: keep the assumed value.
        }
    }

    /**
     * How a wheel tick moves the page: {@code -1} with natural scrolling,
     * {@code 1} without.
     */
    public static int away() {
        // Until the read finishes, macOS answers -1.
        return natural ? -1 : 1;
    }
}
