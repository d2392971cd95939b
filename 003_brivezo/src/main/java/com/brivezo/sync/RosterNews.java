package com.brivezo.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Detects who is new in a team's roster by remembering every member seen: a known member is never
 * new again.
 *
 * <p>A guest (see {@link SyncApi.Member#isGuest()}) is identified by name only. A signed-in member
 * is remembered by account id and by name.
 */
final class RosterNews {

    private RosterNews() {}

    /**
     * The members not known before, remembering everyone on the way. The member with
     * {@code ownId} is never reported.
     */
    static List<SyncApi.Member> newcomers(List<SyncApi.Member> roster, String ownId, Set<String> known) {
        List<SyncApi.Member> arrived = new ArrayList<>();
        for (SyncApi.Member member : roster) {
            // Checked before remembering, so a first appearance is reported, while a second entry
            // with the same name later in this roster is already known and is not.
            boolean wasKnown = isKnown(member, known);
            remember(member, known);
            // The own member is still remembered above, so it stays known after this check.
            if (!wasKnown && !member.memberId.equals(ownId)) arrived.add(member);
        }
        return arrived;
    }

    /** Remember everyone without reporting. */
    static void rememberAll(List<SyncApi.Member> roster, Set<String> known) {
        for (SyncApi.Member member : roster) remember(member, known);
    }

    /**
     * Whether we have met this player: by account id for a signed-in member, or by name.
     */
    private static boolean isKnown(SyncApi.Member member, Set<String> known) {
        return (!member.isGuest() && known.contains(accountKey(member)))
                || known.contains(nameKey(member));
    }

    private static void remember(SyncApi.Member member, Set<String> known) {
        if (!member.isGuest()) known.add(accountKey(member));
        // the name is remembered for guests and signed-in members alike
        known.add(nameKey(member));
    }

    private static String accountKey(SyncApi.Member member) {
        return "account:" + member.userId;
    }

    private static String nameKey(SyncApi.Member member) {
        // Guests and signed-in members share one name key space, case-insensitively; every
        // nameless member maps to the same "name:" key.
        return "name:" + (member.name == null ? "" : member.name.toLowerCase(Locale.ROOT));
    }
}
