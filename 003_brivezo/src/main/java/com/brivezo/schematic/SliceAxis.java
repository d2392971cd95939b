package com.brivezo.schematic;

/** The axis layers are cut along; ordinals 0, 1, 2 stand for x, y, z. */
public enum SliceAxis {
    X, Y, Z;

    public SliceAxis next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
