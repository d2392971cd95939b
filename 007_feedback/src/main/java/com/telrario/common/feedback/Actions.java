package com.telrario.common.feedback;

import com.telrario.common.TelraRioCommon;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Click-id → callback registry backing {@link Line#button}: the action lives in an LRU map on the client, and the button is a {@code runCommand} that passes the id to the {@code /telrario-click} handler. */
final class Actions {

    /** The hidden command a button runs. */
    static final String COMMAND = "telrario-click";

    /** Most buttons kept live; the eldest drops off and answers a click with an "expired" hint. */
    private static final int MAX = 256;

    /**
     * Access order is off, so "eldest" means the first id registered, not the least recently
     * clicked. Once more than MAX are held, each new button pushes the oldest out.
     */
    private static final Map<Integer, Action> ENTRIES = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Action> eldest) {
            return size() > MAX;
        }
    };

    /**
     * Spent one-shot ids, kept so that a repeat click reports "used" rather than "expired". Like
     * ENTRIES, this is capped at MAX.
     */
    private static final Set<Integer> USED = new LinkedHashSet<>();

    private static int next = 1;

    private record Action(Runnable run, boolean once) {
    }

    private Actions() {
    }

    /** Registers {@code run} and returns the click command that fires it. With {@code once} set, the first click spends the id. */
    static synchronized String add(Runnable run, boolean once) {
        int id = next++;
        ENTRIES.put(id, new Action(run, once));
        return "/" + COMMAND + " " + id;
    }

    /** Fires the action under {@code id}. Returns 1, or 0 with a hint when the id is spent, was pushed off by {@link #MAX}, or the action failed. */
    static int click(int id) {
        Action action;
        boolean used;
        // Lookup and spending share one lock, so two clicks on a one-shot can never both get the
        // action. The action itself runs outside the lock.
        synchronized (Actions.class) {
            action = ENTRIES.get(id);
            used = USED.contains(id);
            if (action != null && action.once()) {
                ENTRIES.remove(id);
                USED.add(id);
                // Drop the oldest spent id, so USED never grows past MAX.
                if (USED.size() > MAX) USED.remove(USED.iterator().next());
            }
        }
        // A null action with used false covers both an evicted id and one that was never issued.
        if (action == null) {
            FeedbackClient.VOICE.bar(Tone.INFO, used
                    ? "telrario_feedback.click.used"
                    : "telrario_feedback.click.expired");
            return 0;
        }
        try {
            action.run().run();
            return 1;
        } catch (RuntimeException e) {
            TelraRioCommon.LOGGER.warn("TelraRio: a chat button failed", e);
            FeedbackClient.VOICE.bar(Tone.ERROR, "telrario_feedback.click.failed");
            return 0;
        }
    }

    static synchronized void clear() {
        ENTRIES.clear();
        USED.clear();
    }
}
