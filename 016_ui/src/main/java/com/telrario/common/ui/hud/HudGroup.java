package com.telrario.common.ui.hud;

import com.telrario.common.ui.Gfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;

/** The fold point of a group: every member's card in one column, under one frame. */
public final class HudGroup {
    /** How long a submitted card stays live, in nanoseconds. */
    private static final long FRESH_NANOS = 120_000_000L;

    final String id;
    final List<String> members = new ArrayList<>();
    boolean newestFirst;

    /** A member's latest card, with the moment it joined the group ({@code since}) and the
     *  moment it was last submitted ({@code at}). */
    private record Submitted(Card card, long since, long at) {}

    private final Map<String, Submitted> cards = new LinkedHashMap<>();
    /**
     * A context object seen again within 20 ms is treated as the same render.
     */
    private final HudFrameGate frames = new HudFrameGate(20_000_000L);

    HudGroup(String id) {
        this.id = id;
    }

    /** Orders the group's sections newest first. */
    public HudGroup newestFirst() {
        newestFirst = true;
        return this;
    }

    public HudGroup add(String... ids) {
        // Duplicate ids are ignored, so the first insertion fixes a member's position.
        for (String m : ids) if (!members.contains(m)) members.add(m);
        return this;
    }

    /** The group's host: its registered member with the lowest order, which owns the frame. */
    HudPanel host() {
        HudPanel best = null;
        for (String memberId : members) {
            HudPanel panel = HudPanels.get(memberId);
            // Unregistered members are skipped. On equal order the earlier member in the list
            // stays host.
            if (panel == null || best != null && panel.order >= best.order) continue;
            best = panel;
        }
        return best;
    }

    /** The host always joins the frame; any other member joins unless it is placed apart. */
    boolean joins(HudPanel panel) {
        return panel == host() || !panel.placedApart();
    }

    /**
     * Records a fresh member card and, the first time per render context, draws the group:
     * every live member's card under a single frame. Returns true when the group was already
     * drawn for this context, otherwise whether drawing it succeeded.
     */
    boolean submit(HudPanel panel, Card card, Gfx ctx, Font font) {
        long now = System.nanoTime();
        Submitted old = cards.get(panel.id);
        // since is kept only if the previous submit was within FRESH_NANOS. After a longer gap the
        // member counts as newly joined.
        long since = old != null && now - old.at <= FRESH_NANOS ? old.since : now;
        // Replacing an existing key keeps its original position in the LinkedHashMap.
        cards.put(panel.id, new Submitted(card, since, now));
        // lastDrawn is set even when this member does not trigger the paint.
        panel.lastDrawn = now;
        // The first member to submit in a render paints the whole group. Members that submit later
        // in that render show through their previous card, as long as it is still within
        // FRESH_NANOS.
        if (!frames.first(ctx, now)) return true; // drawn once already; this is another member
        return paintGroup(ctx, font, now);
    }

    /**
     * Joins the live, visible, joining members' cards into one card, separated in the order
     * {@link HudRelations#sections} gives, and places it as the host. Returns false when there
     * is no host or nothing to show.
     */
    private boolean paintGroup(Gfx ctx, Font font, long now) {
        HudPanel host = host();
        if (host == null) return false;
        List<HudRelations.Member> showing = new ArrayList<>();
        for (var entry : cards.entrySet()) {
            // Stale cards are skipped here but stay in the map.
            if (now - entry.getValue().at > FRESH_NANOS) continue;
            HudPanel member = HudPanels.get(entry.getKey());
            if (member == null || !member.visible() || !joins(member)) continue;
            showing.add(new HudRelations.Member(
                    entry.getKey(), member.order, entry.getValue().since, members.indexOf(entry.getKey())));
        }
        if (showing.isEmpty()) return false;

        Card whole = Card.of();
        boolean first = true;
        for (String id : HudRelations.sections(showing, newestFirst)) {
            // Separators go only between sections, never before the first.
            if (!first) whole.separator();
            whole.join(cards.get(id).card);
            first = false;
        }
        return whole.placeAs(host, ctx, font);
    }
}
