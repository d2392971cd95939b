package com.brivezo.client.debug;

import com.brivezo.Buildprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timed sections and counts for the debug overlay. Off by default; while on, a snapshot goes to
 * the log every 3 seconds and any section over 5 ms is logged as a spike.
 */
public final class Profiler {
    public static volatile boolean ENABLED;

    /** Weight of the newest time in the moving average. */
    private static final double EMA = 0.1;
    private static final long SPIKE_NANOS = 5_000_000L;
    private static final long SUMMARY_NANOS = 3_000_000_000L;

    /** One timed section: average, peak and last time in ms, and how often it ran. */
    public record Row(String name, double emaMs, double maxMs, double lastMs, long calls) {}

    private static final Map<String, Row> SECTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Long> GAUGES = new ConcurrentHashMap<>();
    private static long lastSummary;

    private Profiler() {}

    /** A start mark, or 0 while the profiler is off. */
    public static long start() {
        return ENABLED ? System.nanoTime() : 0L;
    }

    public static void stop(String section, long start) {
        if (start != 0L) record(section, System.nanoTime() - start);
    }

    public static void record(String section, long nanos) {
        if (!ENABLED) return;
        double ms = nanos / 1_000_000.0;
        SECTIONS.compute(section, (k, r) -> r == null ? new Row(k, ms, ms, ms, 1)
                : new Row(k, r.emaMs() + EMA * (ms - r.emaMs()), Math.max(r.maxMs(), ms), ms, r.calls() + 1));
        if (nanos > SPIKE_NANOS) Buildprint.LOGGER.info("[buildprint] profiler spike {} {} ms", section, String.format(Locale.ROOT, "%.2f", ms));
    }

    public static void gauge(String name, long value) {
        if (ENABLED) GAUGES.put(name, value);
    }

    public static void reset() {
        SECTIONS.clear();
        GAUGES.clear();
        lastSummary = System.nanoTime();
    }

    /** Called every tick: logs a snapshot when 3 seconds have passed since the last one. */
    public static void maybeLogSummary() {
        if (!ENABLED) return;
        long now = System.nanoTime();
        if (now - lastSummary < SUMMARY_NANOS) return;
        lastSummary = now;
        StringBuilder sb = new StringBuilder("[buildprint] profiler snapshot");
        for (Row r : rows()) sb.append(String.format(Locale.ROOT, "\n  %s ema %.2f max %.2f last %.2f x%d", r.name(), r.emaMs(), r.maxMs(), r.lastMs(), r.calls()));
        for (Map.Entry<String, Long> g : gauges()) sb.append("\n  ").append(g.getKey()).append(' ').append(g.getValue());
        Buildprint.LOGGER.info(sb.toString());
    }

    /** The sections, slowest average first. */
    public static List<Row> rows() {
        List<Row> rows = new ArrayList<>(SECTIONS.values());
        rows.sort(Comparator.comparingDouble(Row::emaMs).reversed().thenComparing(Row::name));
        return rows;
    }

    /** The counts, by name. */
    public static List<Map.Entry<String, Long>> gauges() {
        List<Map.Entry<String, Long>> res = new ArrayList<>();
        for (Map.Entry<String, Long> e : GAUGES.entrySet()) res.add(Map.entry(e.getKey(), e.getValue()));
        res.sort(Map.Entry.comparingByKey());
        return res;
    }
}
