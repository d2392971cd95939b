package com.telrario.common.mode;

import com.telrario.common.TelraRioCommon;

import java.util.HashMap;
import java.util.Map;

/**
 * Which TelraRio mode is currently active.
 *
 * <p>There is one slot, and entering a mode leaves whatever different mode
 * was in it.
 */
public final class Modes {
    private Modes() {}

    /**
     * Leave actions by mode id; registering an id again replaces its action.
     */
    private static final Map<String, Runnable> LEAVE = new HashMap<>();
    private static String active;

    /**
     * Names how to leave {@code id}.
     */
    public static synchronized void register(String id, Runnable leave) {
        LEAVE.put(id, leave);
    }

    /**
     * Marks {@code id} active, running the previous mode's leave action first
     * if it is a different one. Re-entering the same mode runs nothing.
     */
    public static void enter(String id) {
        String prev = active;
        if (prev != null && !prev.equals(id)) {
            Runnable leave = LEAVE.get(prev);
            if (leave != null) {
                try {
                    // A failing leave action is only logged, and the new mode is still entered, so
                    // one broken mode cannot block switching.
                    leave.run();
                } catch (RuntimeException e) {
                    TelraRioCommon.LOGGER.warn("TelraRio: leaving {} for {} failed", prev, id, e);
                }
            }
        }
        active = id;
    }

    /**
     * Drops {@code id} if it is the active mode.
     */
    public static void leave(String id) {
        // Only clears the slot; the registered leave action is not run here. Leaving a mode that
        // is not active does nothing.
        if (id.equals(active)) {
            active = null;
        }
    }

    /** The currently active mode, or null. */
    public static String active() {
        return active;
    }

    public static boolean active(String id) {
        return id.equals(active);
    }

    /**
     * The namespace of an id: {@code telrario:tower} belongs to
     * {@code telrario}. An id without a colon is returned whole.
     */
    public static String modOf(String id) {
        int colon = id.indexOf(':');
        // Cuts at the first colon, so "a:b:c" gives "a".
        return colon < 0 ? id : id.substring(0, colon);
    }

    static synchronized void reset() {
        LEAVE.clear();
        active = null;
    }
}
