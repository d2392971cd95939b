package com.brivezo.client.render;

import com.brivezo.schematic.compare.CellStatus;

/**
 * The ghost rule for block entities: correct cells are not drawn, a wrong block or a
 * wrong state ghosts grown, and anything else renders at full size.
 */
final class BlockEntityGhostRule {
    /** Scale of a wrong block's or wrong state's ghost. */
    static final float GROWN = 1.1F;

    private BlockEntityGhostRule() {}

    /**
     * Scale of the cell's ghost, or {@code 0} when nothing ghosts.
     */
    static float scale(CellStatus status) {
        return switch (status) {
            case CORRECT -> 0.0F;
            case WRONG_BLOCK, WRONG_STATE -> GROWN;
            default -> 1.0F;
        };
    }

    /**
     * Grow about the model's own centre where the model has any size, and about the
     * block centre where it has none.
     */
    static float pivot(double lo, double hi) {
        // Only a positive extent counts as size; equal or reversed bounds pivot at 0.5. E.g. lo
        // 0.25 and hi 0.75 give 0.5, while lo 0 and hi 0.5 give 0.25.
        return hi > lo ? (float) ((lo + hi) / 2.0) : 0.5F;
    }
}
