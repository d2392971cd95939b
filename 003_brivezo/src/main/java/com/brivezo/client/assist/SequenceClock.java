package com.brivezo.client.assist;

/**
 * Fixed-size ring of server-tick to input-{@code seq} samples that translates
 * a server tick into the {@code seq} the server had processed up to at that
 * moment.
 */
final class SequenceClock {

    private final int[] ticks;   // server tick of the sample
    private final int[] seqs;    // seq the server reported processed

    private int size;            // samples currently stored
    private int head;            // next write slot

    SequenceClock(int capacity) {
        this.ticks = new int[capacity];
        this.seqs = new int[capacity];
    }

    /**
     * Records a sample: {@code seq} is the value reported processed at
     * {@code serverTick}. Equal server ticks may repeat; both are kept.
     */
    void record(int serverTick, int seq) {
        ticks[head] = serverTick;
        seqs[head] = seq;
        head = (head + 1) % ticks.length;
        if (size < ticks.length) {
            size++;
        }
    }

    /**
     * The seq the server had processed through as of {@code serverTick}: the
     * sample with the greatest tick at-or-before it. {@code -1} when the tick
     * predates every stored sample.
     */
    int reachedBy(int serverTick) {
        int best = -1;
        int bestTick = 0;
        boolean found = false;
        for (int k = 0; k < size; k++) {
            int i = (head - size + k + ticks.length) % ticks.length;
            if (ticks[i] - serverTick <= 0) {
                if (!found || (ticks[i] - bestTick >= 0)) {
                    found = true;
                    bestTick = ticks[i];
                    best = seqs[i];
                }
            }
        }
        return best;
    }

    void clear() {
        size = 0;
        head = 0;
    }
}
