package com.brivezo.client.net;

import java.util.Locale;

/**
 * Counts clicks sent within a sliding window, to keep under a limit.
 */
public final class ClickRate {

    private final int limit;
    private final long windowMs;

    /**
     * A ring buffer of send times, oldest at head, holding at most limit entries.
     */
    private final long[] sent;
    private int head;
    private int size;

    public ClickRate(int limit, long windowMs) {
        this.limit = limit;
        this.windowMs = windowMs;
        // The limit must be at least 1; with 0, sent takes a remainder by zero.
        this.sent = new long[limit];
    }

    /** Whether the server brand names a Bukkit-family server. */
    public static boolean dropsFastClicks(String brand) {
        if (brand == null) return false;
        String lowerBrand = brand.toLowerCase(Locale.ROOT);
        for (String serverName : BUKKIT_LINE) {
            // The match is on a substring, in any case. Example: "Paper-123" matches "paper".
            if (lowerBrand.contains(serverName)) return true;
        }
        return false;
    }

    private static final String[] BUKKIT_LINE = {"paper", "spigot", "bukkit", "purpur", "folia", "pufferfish", "leaf",
            "leaves", "canvas", "gale", "mohist", "arclight", "magma", "catserver", "youer", "banner"};

    /** How many clicks can go this close to now. */
    public int room(long now) {
        drop(now);
        return limit - size;
    }

    /** Records one going out. */
    public void sent(long now) {
        drop(now);
        // When full, the oldest entry is dropped.
        if (size == limit) {
            head = (head + 1) % limit;
            size--;
        }
        sent[(head + size) % limit] = now;
        size++;
    }

    /** Forgets every recorded click. */
    public void clear() {
        // Old array values stay in place, but size 0 means they are never read.
        head = 0;
        size = 0;
    }

    private void drop(long now) {
        // An entry exactly windowMs old already falls outside the window. Times are expected not
        // to go backwards.
        while (size > 0 && now - sent[head] >= windowMs) {
            head = (head + 1) % limit;
            size--;
        }
    }
}
