package com.brivezo.sync;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Who may be offered an invitation, and whether one was just sent. A player already on the team
 * is not offered.
 */
public final class InviteChoices {

    /** How long a sent invitation counts as recent. */
    public static final long AGAIN_MS = 30_000L;

    /** A player who could be invited: the id the invite names, and whom to show. */
    public record Player(UUID id, String name) {}

    private InviteChoices() {}

    /**
     * Online players who are not already in the team by name. {@code self} - the player looking
     * at the panel - is never offered.
     */
    public static List<Player> notIn(List<Player> online, Collection<String> memberNames, String self) {
        // Names match case-insensitively under Locale.ROOT, so "Steve" on the team hides "steve"
        // online. Null member names are skipped and a null self adds nothing.
        Set<String> taken = new HashSet<>();
        for (String name : memberNames) if (name != null) taken.add(name.toLowerCase(Locale.ROOT));
        if (self != null) taken.add(self.toLowerCase(Locale.ROOT));
        // Keeps the order of online; the returned list is unmodifiable.
        return online.stream()
                .filter(p -> !taken.contains(p.name().toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Whether {@code code} matches any of {@code ourCodes}, ignoring case.
     */
    public static boolean alreadyIn(String code, Collection<String> ourCodes) {
        return ourCodes.stream().anyMatch(c -> c != null && c.equalsIgnoreCase(code));
    }

    /** Which invitations went out and when. */
    public static final class Sent {
        private final Map<String, Long> at = new HashMap<>();

        /** Remember the moment this team's invitation was sent to this player. */
        public void mark(UUID player, String code, long nowMs) {
            at.put(key(player, code), nowMs);
        }

        /** Whether this team's invitation was sent to this player within {@value #AGAIN_MS} ms. */
        public boolean recently(UUID player, String code, long nowMs) {
            Long sent = at.get(key(player, code));
            // Strictly less: sent at 1000 and asked at 31000 gives 30000, which no longer counts
            // as recent.
            return sent != null && nowMs - sent < AGAIN_MS;
        }

        /** Forget everything. */
        public void clear() {
            at.clear();
        }

        private static String key(UUID player, String code) {
            // Codes are upper-cased, so "ab12" and "AB12" share one entry for the same player.
            // code must not be null.
            return player + "|" + code.toUpperCase(Locale.ROOT);
        }
    }
}
