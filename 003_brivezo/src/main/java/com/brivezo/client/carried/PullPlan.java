package com.brivezo.client.carried;

import java.util.List;
import java.util.Set;

/** What the carried boxes hold, and which box, entry and way a wanted item is taken by. */
final class PullPlan {
    private PullPlan() {}

    enum Kind { SHULKER, BACKPACK }

    /** A stack in a box; {@code index} is its position in the box, gaps included, {@code item} its registry id. */
    record Entry(int index, String item, int count) {}

    /** A carried box at an inventory slot; unreadable ones have no contents. */
    record Store(int slot, Kind kind, String mod, boolean readable, List<Entry> contents) {}

    /**
     * The ways a stack can come out of a box, best first. {@code writer} is the name
     * {@link CarriedNet#canWrite} knows, null for ways that need no other mod's packet.
     */
    enum Route {
        LOCAL(Kind.SHULKER, null, null),
        POLICY(null, null, null),
        TAKE_IT_OUT(Kind.SHULKER, null, "takeitout"),
        PICK_BLOCK(Kind.SHULKER, null, "shulkerpickblock"),
        QUICK_SHULKER(Kind.SHULKER, null, "quickshulker"),
        BUILDERS(Kind.SHULKER, null, "builders-shulkers"),
        TRAVELERS(Kind.BACKPACK, "travelersbackpack", "travelersbackpack"),
        SOPHISTICATED_PICK(Kind.BACKPACK, "sophisticatedbackpacks", "sophisticatedpick"),
        SOPHISTICATED_OPEN(Kind.BACKPACK, "sophisticatedbackpacks", "sophisticatedbackpacks"),
        DROP(Kind.SHULKER, null, null);

        final Kind kind;
        final String mod;
        final String writer;

        Route(Kind kind, String mod, String writer) {
            this.kind = kind;
            this.mod = mod;
            this.writer = writer;
        }

        /** Ways that open the box's screen, after which the stack is shift-clicked out. */
        boolean opens() {
            return this == QUICK_SHULKER || this == BUILDERS || this == TRAVELERS || this == SOPHISTICATED_OPEN || this == DROP;
        }

        /** Whether the way works on this box; a blind way (Sophisticated) also takes boxes it can't read. */
        boolean fits(Store s) {
            if (kind != null && s.kind() != kind) return false;
            if (mod != null && !mod.equals(s.mod())) return false;
            return s.readable() || mod != null;
        }
    }

    /** The chosen box, its entry (null for a box that can't be read) and the way. */
    record Pick(Store store, Entry entry, Route route) {}

    /**
     * The best way that is usable, on the box holding the most of the item; null when no box
     * holds it or no usable way fits one.
     */
    static Pick choose(List<Store> stores, String item, Set<Route> usable) {
        for (Route r : Route.values()) {
            if (!usable.contains(r)) continue;
            Pick best = null;
            for (Store s : stores) {
                if (!r.fits(s)) continue;
                if (!s.readable()) {
                    if (best == null) best = new Pick(s, null, r);
                    continue;
                }
                for (Entry e : s.contents()) {
                    if (e.item().equals(item) && (best == null || best.entry() == null || e.count() > best.entry().count())) {
                        best = new Pick(s, e, r);
                    }
                }
            }
            // A readable box holding the item wins over a blind one of the same way.
            if (best != null) return best;
        }
        return null;
    }
}
