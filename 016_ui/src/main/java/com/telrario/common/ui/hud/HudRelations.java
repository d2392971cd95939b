package com.telrario.common.ui.hud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which cards give way to which: one card can replace others while it shows, cards can be
 * sorted into their sections, and {@link Notes} settles which of several sources holds the
 * stage.
 */
public final class HudRelations {
    private final Map<String, Set<String>> replaces = new HashMap<>();

    /** Has {@code winner} take the stage over {@code losers}, as they speak. Never one itself. */
    public synchronized void replace(String winner, String... losers) {
        // An entry is made even when every loser is the winner itself. Its empty set replaces
        // nothing.
        Set<String> set = replaces.computeIfAbsent(winner, k -> new HashSet<>());
        for (String loser : losers) {
            if (!loser.equals(winner)) {
                set.add(loser);
            }
        }
    }

    /** Is {@code winner} set to take the stage over {@code loser}. */
    public synchronized boolean replaces(String winner, String loser) {
        Set<String> set = replaces.get(winner);
        return set != null && set.contains(loser);
    }

    /**
     * Whether {@code id} is replaced by another card that is showing. When two cards replace
     * each other, {@code id} gives way unless its order is lower than the other's.
     */
    public synchronized boolean replaced(String id, Collection<String> showing, Map<String, Integer> order) {
        for (String other : showing) {
            if (other.equals(id) || !replaces(other, id)) {
                continue;
            }
            boolean back = replaces(id, other);
            // A missing order counts as 0. Under mutual replacement, id keeps the stage only with
            // a strictly lower order. With orders 1 and 2, the order-1 card stays. With equal
            // orders, both give way.
            boolean givesWay = !back || order.getOrDefault(id, 0) >= order.getOrDefault(other, 0);
            if (givesWay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Competing claims to the stage. Claims a {@code window} apart count as one, so a source
     * that keeps renewing holds the footing between renewals. The highest {@code priority}
     * rules, the earlier claim winning a tie and an exact match settling on the alphabet.
     */
    public static final class Notes {
        private final long windowNanos;

        private record Claim(int priority, long since, long seen) {
        }

        private final Map<String, Claim> claims = new HashMap<>();

        public Notes(long windowNanos) {
            this.windowNanos = windowNanos;
        }

        /** Makes or renews {@code owner}'s claim at {@code priority}, at {@code now}; true if it holds the stage. */
        public synchronized boolean claim(String owner, int priority, long now) {
            Claim prior = claims.get(owner);
            // A renewal within the window keeps the first since. With a window of 100, claims at
            // 0, 80 and 170 all keep since 0, but a claim at 300 starts afresh at 300. The
            // priority is always taken from the latest call.
            long since = prior != null && now - prior.seen <= windowNanos ? prior.since : now;
            claims.put(owner, new Claim(priority, since, now));
            // Pruning runs after the put, so the caller's own fresh claim survives it whenever the
            // window is not negative.
            claims.values().removeIf(claim -> now - claim.seen > windowNanos);
            String holder = null;
            Claim best = null;
            for (Map.Entry<String, Claim> entry : claims.entrySet()) {
                Claim claim = entry.getValue();
                // Ties end on the owner's name, so the outcome doesn't depend on HashMap iteration
                // order. holder is non-null whenever best is.
                boolean wins = best == null || claim.priority > best.priority
                        || claim.priority == best.priority && (claim.since < best.since
                        || claim.since == best.since && entry.getKey().compareTo(holder) < 0);
                if (wins) {
                    holder = entry.getKey();
                    best = claim;
                }
            }
            // The holder is worked out anew on every call and never stored.
            return owner.equals(holder);
        }
    }

    /** A card's sort record: its id, declared order, when it began showing, and when it was added. */
    public record Member(String id, int order, long since, int added) {
    }

    /**
     * The members' ids sorted by declared order, then newest first when {@code newestFirst}
     * is on, then by the order they were added.
     */
    public static List<String> sections(List<Member> members, boolean newestFirst) {
        // Sorts a copy, so the caller's list keeps its order.
        List<Member> queue = new ArrayList<>(members);
        Comparator<Member> districts = Comparator.comparingInt(Member::order);
        if (newestFirst) {
            // A larger since comes first, so the newest card leads within one order.
            districts = districts.thenComparing(Comparator.comparingLong(Member::since).reversed());
        }
        // List.sort is stable, so members equal on every key keep their input order.
        queue.sort(districts.thenComparingInt(Member::added));
        List<String> sections = new ArrayList<>();
        for (Member member : queue) {
            sections.add(member.id());
        }
        return sections;
    }
}
