package com.brivezo.schematic;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Per-build record of whether a material focus was already finished, so a build fires its
 *  "done" cue once instead of on every check. Keeping it per build (not one shared slot) lets two
 *  builds under the same focus both get their cue.
 *
 *  <p>A finish only fires on a <em>transition</em> to finished under the same focus and scope — a
 *  build that is first seen already complete stays silent instead of counting itself finished.
 *
 *  <p>Pure logic, no Minecraft types. */
public final class FocusFinish {

    /**
     * Last known state of a build; every field must match on the next call for a transition to
     * count.
     */
    private record Seen(MaterialFocus focus, Object scope, boolean done) {}

    private final Map<Integer, Seen> seen = new HashMap<>();

    /**
     * Returns {@code true} exactly once when {@code build} transitions from unfinished to finished
     * under {@code focus}, {@code scope} and the given {@code finished} state; {@code false} while it
     * stays unfinished or has already been counted. {@code finished} is a {@code Boolean} so
     * {@code null} (nothing known yet) records nothing and can never be a transition. {@code scope}
     * is whatever else sizes "finished" right now; a changed scope is not a transition.
     */
    public boolean finished(int build, MaterialFocus focus, Boolean finished) {
        return finished(build, focus, null, finished);
    }

    public boolean finished(int build, MaterialFocus focus, Object scope, Boolean finished) {
        // An ALL focus has nothing to finish and wipes the build's state, so coming back from ALL
        // starts over silent. focus must not be null.
        if (focus.isAll()) { seen.remove(build); return false; }
        // Unknown leaves the previous state in place.
        if (finished == null) return false;
        Seen prev = seen.put(build, new Seen(focus, scope, finished));
        // Fires only on F/s/false followed by F/s/true; a second true has prev.done set and stays
        // false, and a first call has no prev.
        return finished && prev != null && prev.focus().equals(focus)
                && Objects.equals(prev.scope(), scope) && !prev.done();
    }

    /**
     * Clears one build; its next report is treated as first seen.
     */
    public void forget(int build) { seen.remove(build); }

    /** Drops state for builds that no longer exist, so removed ids don't linger. */
    public void retain(Set<Integer> live) { seen.keySet().retainAll(live); }
}
