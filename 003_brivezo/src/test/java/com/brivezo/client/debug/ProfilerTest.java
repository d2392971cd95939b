/*
 * Checks the static Profiler switch. While ENABLED is false, start returns 0 and stop and gauge
 * keep nothing. While it is on, rows collect per-section timings ordered slowest first, and gauges
 * come back sorted by name.
 */
package com.brivezo.client.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** BB-J49 / BB-M2: timed sections and counts only while on, slowest first. */
class ProfilerTest {
    @Test
    void BB_J49_sectionsAndGaugesOnlyWhileEnabled() {
        Profiler.ENABLED = false;
        Profiler.reset();
        assertEquals(0L, Profiler.start());
        Profiler.stop("tick.off", 0L);
        Profiler.gauge("off", 3);
        assertTrue(Profiler.rows().isEmpty() && Profiler.gauges().isEmpty());

        Profiler.ENABLED = true;
        try {
            assertTrue(Profiler.start() != 0L);
            // Durations are given in nanoseconds, so 1_000_000 reads back as 1.0 ms.
            Profiler.record("tick.fast", 1_000_000L);
            Profiler.record("tick.slow", 4_000_000L);
            Profiler.record("tick.slow", 2_000_000L);
            Profiler.gauge("b", 2);
            Profiler.gauge("a", 1);
            List<Profiler.Row> rows = Profiler.rows();
            Profiler.Row slow = rows.get(0);
            assertEquals("tick.slow", slow.name());
            assertEquals(2, slow.calls());
            assertEquals(4.0, slow.maxMs(), 1e-9);
            assertEquals(2.0, slow.lastMs(), 1e-9);
            // The average starts at the first sample and moves a tenth toward each new one: 0.9 ×
            // 4.0 + 0.1 × 2.0 = 3.8.
            assertEquals(3.8, slow.emaMs(), 1e-9);
            // Gauges come back ordered by name, a before b, though b was set first.
            assertEquals(List.of(Map.entry("a", 1L), Map.entry("b", 2L)), Profiler.gauges());
            Profiler.reset();
            assertTrue(Profiler.rows().isEmpty());
        } finally {
            // Restores the off state for other tests.
            Profiler.ENABLED = false;
        }
    }
}
