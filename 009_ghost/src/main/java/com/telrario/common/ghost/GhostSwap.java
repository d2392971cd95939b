package com.telrario.common.ghost;

import java.util.List;
import java.util.function.Predicate;

/**
 * Swaps ghosts without a visible gap: a new ghost is drawn invisible while it bakes and the previous one stays
 * shown until the new one is ready, or until waiting has taken too many frames.
 */
public final class GhostSwap {
    /** Frames to wait for readiness before showing the baking ghost anyway. */
    private static final int MAX_FRAMES = 120;

    private final Predicate<String> ready;
    /**
     * Volatile because set may run on another thread than sources(). The other fields are read and
     * written only in sources().
     */
    private volatile BlockListGhost wanted;
    /** The ghost currently on screen. */
    private BlockListGhost shown;
    /** The newer ghost still being baked, drawn invisible. */
    private BlockListGhost baking;
    /** Frames the current baking ghost has been waited on. */
    private int waited;

    GhostSwap(Predicate<String> ready) {
        this.ready = ready;
    }

    public GhostSwap() {
        this(GhostRenderer::ready);
    }

    public void set(BlockListGhost ghost) {
        this.wanted = ghost;
    }

    /** The ghost the latest {@link #set} wired, or null once cleared. */
    public BlockListGhost latest() {
        return wanted;
    }

    /**
     * The sources to draw this frame: the shown ghost, plus, during a swap, the baking one drawn invisible.
     */
    public List<GhostSource> sources() {
        BlockListGhost next = wanted;
        // Clearing drops both the shown and the baking ghost at once.
        if (next == null) { shown = null; baking = null; return List.of(); }
        if (shown == null) {
            shown = next;
            shown.setVisible(true);
        } else if (next == shown) {
            baking = null;
        } else if (next != baking) {
            baking = next;
            baking.setVisible(false);
            waited = 0;
        }
        // The counter advances only on frames where the baking ghost is not ready, so the 121st
        // unready frame shows it anyway.
        if (baking != null && (ready.test(baking.id()) || ++waited > MAX_FRAMES)) {
            shown = baking;
            shown.setVisible(true);
            baking = null;
        }
        // Only during a swap are two sources returned, with the invisible one last.
        return baking == null ? List.of(shown) : List.of(shown, baking);
    }
}
