package com.brivezo.schematic;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a project has cost and where it stands: blocks placed by source, and time spent building,
 *  split into sittings. */
public final class BuildRecord {

    /** Source of a placement. */
    public enum Source { HAND, PRINTER, PASTE }

    /** Gap that separates one sitting from the next. */
    public static final long SITTING_GAP_MS = 30 * 60_000L;

    /**
     * Counts per source; their sum is total().
     */
    private long byHand, byPrinter, byPaste;
    private long activeMillis;
    /**
     * 0 means nothing has been placed yet; placed() sets it once and never moves it.
     */
    private long startedAt;
    /**
     * 0 means no activity yet, so the next active() call always opens a sitting.
     */
    private long lastActiveAt;
    private int sittings;

    /** Placed count per block id. May be null after loading, so placed() recreates it. */
    private Map<String, Long> blocks = new HashMap<>();

    public synchronized void placed(Source source, String blockId, long now) {
        // Only the first placement sets the start time.
        if (startedAt == 0) startedAt = now;
        switch (source) {
            case HAND -> byHand++;
            case PRINTER -> byPrinter++;
            case PASTE -> byPaste++;
        }
        if (blocks == null) blocks = new HashMap<>();
        // A null id still counts toward the source totals but is left out of the per-block map.
        if (blockId != null) blocks.merge(blockId, 1L, Long::sum);
    }

    /** Up to {@code n} of the most placed blocks, in count order (ties by id). Anything under a
     *  tenth of all placed blocks never makes the cut. */
    public synchronized List<String> mostUsed(int n) {
        List<String> out = new ArrayList<>();
        if (blocks == null || blocks.isEmpty()) return out;
        // Sum of all per-block counts; each kept entry needs at least a tenth of it. Example: 200
        // placed means a block needs 20 or more.
        long top = blocks.values().stream().mapToLong(Long::longValue).sum();
        blocks.entrySet().stream()
                .filter(e -> e.getValue() * 10 >= top)
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(n).forEach(e -> out.add(e.getKey()));
        return out;
    }

    /** Calendar days from the first placement to {@code now}, or -1 before any placement. */
    public synchronized int daysSinceStart(long now, ZoneId zone) {
        if (startedAt == 0) return -1;
        LocalDate start = Instant.ofEpochMilli(startedAt).atZone(zone).toLocalDate();
        LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        // Calendar days in the given zone, so 23:59 to 00:01 counts as one day; a now before the
        // start gives 0.
        return (int) Math.max(0, ChronoUnit.DAYS.between(start, today));
    }

    /** Adds active time; a gap over {@link #SITTING_GAP_MS} since the last activity starts a new
     *  sitting. */
    public synchronized void active(long now, long elapsedMs) {
        // The gap must exceed 30 minutes; exactly 30 continues the current sitting.
        if (lastActiveAt == 0 || now - lastActiveAt > SITTING_GAP_MS) sittings++;
        lastActiveAt = now;
        // Negative elapsed time is ignored, so the total never shrinks.
        activeMillis += Math.max(0, elapsedMs);
    }

    public synchronized long total() { return byHand + byPrinter + byPaste; }
    public synchronized long byHand() { return byHand; }
    public synchronized long byPrinter() { return byPrinter; }
    public synchronized long byPaste() { return byPaste; }
    public synchronized long activeMillis() { return activeMillis; }
    public synchronized int sittings() { return sittings; }
    public synchronized long startedAt() { return startedAt; }

    /**
     * Not synchronized itself, but total() is.
     */
    public boolean isEmpty() { return total() == 0; }

    /** More than half of the placed blocks came from pasting. */
    public synchronized boolean mostlyPasted() { return byPaste * 2 > byHand + byPrinter + byPaste; }
}
