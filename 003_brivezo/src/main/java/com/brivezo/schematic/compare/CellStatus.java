package com.brivezo.schematic.compare;

/**
 * The verdict of one cell against the world. The ordinals are stored in diff sections (zero means
 * not yet seen), saved to disk and sent to other players, so the order stays fixed.
 */
public enum CellStatus {
    UNKNOWN, CORRECT, MISSING, WRONG_BLOCK, WRONG_STATE, EXTRA;

    /** Whether the cell still needs its block: missing, or another block stands there. */
    public boolean owesMaterial() {
        return this == MISSING || this == WRONG_BLOCK;
    }
}
