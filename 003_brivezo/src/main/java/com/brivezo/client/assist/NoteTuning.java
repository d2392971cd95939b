package com.brivezo.client.assist;

import java.util.HashMap;
import java.util.Map;

/** Choosing clicks for note blocks, and remembering the clicks sent until the
 *  block's note has moved or the wait has run out. */
final class NoteTuning {

    /** One rotation: a note block has twenty-five pitches. */
    static final int NOTES = 25;

    /** Ticks a click is waited on before another may go out. */
    static final int WAIT_TICKS = 40;

    private record Sent(int noteBefore, int at) {}

    private final Map<Long, Sent> sent = new HashMap<>();

    /** The clicks needed to go from {@code now} to {@code wanted}, never negative. */
    static int steps(int now, int wanted) {
        // For example, from note 20 to note 3 takes floorMod(3 - 20, 25) = 8 clicks.
        return Math.floorMod(wanted - now, NOTES);
    }

    /** Whether another click may be sent now, giving up on a click that has
     *  gone unanswered for {@link #WAIT_TICKS}. */
    boolean mayClick(long pos, int note, int tick) {
        Sent cur = sent.get(pos);
        if (cur == null) return true;
        /* The note moved since the click. */
        if (cur.noteBefore() != note) {
            sent.remove(pos);
            return false;
        }
        /* Unanswered for the whole wait. */
        if (tick - cur.at() >= WAIT_TICKS) {
            sent.remove(pos);
            return true;
        }
        return false;
    }

    /** A click went out from {@code note} at {@code tick}. */
    void clicked(long pos, int note, int tick) {
        sent.put(pos, new Sent(note, tick));
    }

    void clear() {
        sent.clear();
    }
}
