package com.brivezo.client.assist;

import java.util.Arrays;

/**
 * Summarizes, under the printer log flag, why a build placed nothing over a window of ticks.
 * Purely a diagnostic: it changes nothing about what the printer does.
 */
final class PrintStall {

    enum Skip {
        TRIED("tried already, waiting for a change"),
        SETTLING("just placed, waiting for the server"),
        PENDING("block not confirmed by the server"),
        DONE("no longer needs work"),
        NO_ITEM("no item for it"),
        REACH("out of click reach");

        final String words;

        Skip(String words) {
            this.words = words;
        }
    }

    /** ticks per summary window */
    static final int WINDOW = 20;

    private final int[] skips = new int[Skip.values().length];
    private int ticks;
    private int targets;
    private int tries;
    private int placed;

    /** counts one cell skipped for the given reason */
    void skip(Skip s) {
        skips[s.ordinal()]++;
    }

    /**
     * One tick of the pass.
     *
     * @param targets cells that needed work
     * @param tries placement attempts
     * @param placed blocks placed
     * @return a report line once a window with nothing placed closes, otherwise {@code null}
     */
    String tick(int targets, int tries, int placed) {
        ticks++;
        this.targets = Math.max(this.targets, targets);
        this.tries += tries;
        this.placed += placed;
        if (ticks < WINDOW) return null;
        String res = this.placed <= 0 && this.targets != 0 ? summary() : null;
        reset();
        return res;
    }

    void reset() {
        Arrays.fill(skips, 0);
        placed = 0;
        tries = 0;
        targets = 0;
        ticks = 0;
    }

    private String summary() {
        StringBuilder sb = new StringBuilder("nothing placed in ").append(ticks).append(" ticks: ")
                .append(targets).append(" cell(s) to do, ")
                .append(tries).append(" tr").append(tries == 1 ? "y" : "ies");
        boolean first = true;
        for (Skip s : Skip.values()) {
            int n = skips[s.ordinal()];
            if (n == 0) continue;
            sb.append(first ? "; skipped: " : ", ").append(n).append(' ').append(s.words);
            first = false;
        }
        return sb.toString();
    }
}
