package com.brivezo.client;

import com.brivezo.schematic.BuildRecord;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure composition of a build record into line parts: lang keys with their arguments, left for
    the caller to translate and render. */
final class RecordLine {

    /** Below a minute the duration is left out and the line leads with the block count alone. */
    static final long MIN_TIME_MS = 60_000L;

    /** One line fragment: a lang key and its placeholder arguments. */
    record Part(String key, List<Object> args) {
        Part(String key, Object... args) {
            // List.of rejects null elements, so every argument must be non-null.
            this(key, List.of(args));
        }
    }

    /** A block to name by its id. */
    record Block(String id) {}

    private RecordLine() {}

    /**
     * The fragments, in sentence order. Empty when the record is null or empty.
     */
    static List<Part> parts(BuildRecord r, long now, ZoneId zone) {
        List<Part> out = new ArrayList<>();
        if (r == null || r.isEmpty()) {
            return out;
        }
        long ms = r.activeMillis();
        // The headline: count, and the time it took. The singular has its own ".one" key and
        // carries no count argument.
        List<Object> args = new ArrayList<>();
        // The singular ".one" keys have no count placeholder, so the count is added only when the
        // total is not 1.
        if (r.total() != 1) {
            args.add(count(r.total()));
        }
        String key;
        if (ms < MIN_TIME_MS) {
            key = "buildprint.record.blocks";
        } else if (r.sittings() > 1) {
            key = "buildprint.record.blocks_time_sessions";
            args.add(duration(ms));
            args.add(String.valueOf(r.sittings()));
        } else {
            key = "buildprint.record.blocks_time";
            args.add(duration(ms));
        }
        // For example, 1 block over 90 minutes in 2 sittings gives
        // "buildprint.record.blocks_time_sessions.one" with arguments [1 h 30 min part, "2"].
        out.add(new Part(r.total() == 1 ? key + ".one" : key, args));
        // How the blocks got placed; only shown when more than one source contributed.
        List<Part> by = new ArrayList<>();
        if (r.byHand() > 0) {
            by.add(new Part("buildprint.record.by_hand", count(r.byHand())));
        }
        if (r.byPrinter() > 0) {
            by.add(new Part("buildprint.record.by_printer", count(r.byPrinter())));
        }
        if (r.byPaste() > 0) {
            by.add(new Part("buildprint.record.pasted", count(r.byPaste())));
        }
        // A single source is left out as self-evident. With two or three sources, the Parts
        // themselves become the arguments, nested for the caller to translate.
        if (by.size() > 1) {
            out.add(new Part(by.size() == 2 ? "buildprint.record.split.two"
                    : "buildprint.record.split.three", by.toArray()));
        }
        int days = r.daysSinceStart(now, zone);
        if (days == 0) {
            out.add(new Part("buildprint.record.started.today"));
        } else if (days == 1) {
            out.add(new Part("buildprint.record.started.yesterday"));
        } else if (days > 1) {
            out.add(new Part("buildprint.record.started.days", String.valueOf(days)));
        }
        List<String> most = r.mostUsed(2);
        if (most.size() == 1) {
            out.add(new Part("buildprint.record.mostly.one", new Block(most.get(0))));
        } else if (most.size() == 2) {
            out.add(new Part("buildprint.record.mostly.two", new Block(most.get(0)), new Block(most.get(1))));
        }
        return out;
    }

    /** Hours and minutes, hours only, or minutes only (never less than one minute). */
    static Part duration(long ms) {
        // Minutes are floored, e.g. 125.9 minutes gives 2 h 5 min. Math.max lifts anything under a
        // minute to "1".
        long minutes = ms / 60_000L;
        long h = minutes / 60;
        long m = minutes % 60;
        if (h == 0) {
            return new Part("buildprint.record.minutes", String.valueOf(Math.max(1, m)));
        }
        if (m == 0) {
            return new Part("buildprint.record.hours", String.valueOf(h));
        }
        return new Part("buildprint.record.hours_minutes", String.valueOf(h), String.valueOf(m));
    }

    /** Grouped digits, formatted with {@link Locale#ROOT}. */
    private static String count(long n) {
        // For example, 12345 gives "12,345" whatever the player's locale.
        return String.format(Locale.ROOT, "%,d", n);
    }
}
