package com.brivezo.client.assist;

import java.util.UUID;

/**
 * Pure helpers for {@link DataBlocks}: comparing player-head owners and reading encoded values.
 */
final class DataMatch {

    private DataMatch() {
    }

    /** A profile's UUID string and name; either may be null. */
    record Profile(String id, String name) {
        /** No id and no (or an empty) name. */
        boolean nobody() {
            return id == null && (name == null || name.isEmpty());
        }
    }

    /**
     * Whether two profiles name the same owner: both nobody; otherwise the same id when both have
     * one; otherwise the same non-empty name, ignoring case.
     */
    static boolean sameOwner(Profile want, Profile have) {
        // A wanted nobody matches only a nobody. A real wanted owner never matches a nobody,
        // because that side has no id and no name.
        if (want.nobody()) return have.nobody();
        // When both sides have ids, the ids alone decide and the names are ignored.
        if (want.id() != null && have.id() != null) return want.id().equals(have.id());
        // If an id is missing on either side, the names decide. An empty wanted name never
        // matches.
        return want.name() != null && have.name() != null && !want.name().isEmpty()
                && want.name().equalsIgnoreCase(have.name());
    }

    /** Strips one pair of matching surrounding double or single quotes. */
    static String unquote(String s) {
        if (s != null && s.length() >= 2
                && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'")))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /** A UUID string from its four {@code int}s, or null unless exactly four are given. */
    static String uuid(int[] parts) {
        if (parts == null || parts.length != 4) return null;
        // The low int is masked so its sign does not spread into the high half. For example,
        // parts[1] = -1 would otherwise set all 64 bits.
        long most = (long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL;
        long least = (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL;
        return new UUID(most, least).toString();
    }
}
