package com.telrario.common.ui.hud;

/** Which screen corner a column is anchored to: left, right or centred, at the top or the
 *  bottom of the screen. */
public enum HudCorner {
    TOP_LEFT(false, false, false), TOP_RIGHT(true, false, false),
    BOTTOM_LEFT(false, true, false), BOTTOM_RIGHT(true, true, false),
    TOP_CENTER(false, false, true), BOTTOM_CENTER(false, true, true);

    final boolean right, bottom, center;

    HudCorner(boolean right, boolean bottom, boolean center) {
        this.right = right;
        this.bottom = bottom;
        this.center = center;
    }

    /**
     * The corner nearest to a screen point: the bottom half picks a bottom corner, the central
     * third horizontally picks a centred corner, and otherwise the left or right half decides.
     */
    static HudCorner nearest(double x, double y, int sw, int sh) {
        // A point exactly on the midline counts as the top half.
        boolean b = y > sh / 2.0;
        // The central third is checked before the halves, so it overrides left and right. Points
        // exactly on a third boundary fall to a side.
        if (x > sw / 3.0 && x < sw * 2 / 3.0) return b ? BOTTOM_CENTER : TOP_CENTER;
        boolean r = x > sw / 2.0;
        return b ? (r ? BOTTOM_RIGHT : BOTTOM_LEFT) : (r ? TOP_RIGHT : TOP_LEFT);
    }

    /** The left edge a column of the given width sits at inside the corner margin. */
    int left(int sw, int pw, int edge) {
        // Centred columns ignore edge. For example, sw 300 and pw 100 give 100.
        if (center) return (sw - pw) / 2;
        return right ? sw - edge - pw : edge;
    }

}
