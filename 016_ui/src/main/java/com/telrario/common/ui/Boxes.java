package com.telrario.common.ui;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * The <em>box</em> of a widget is the rectangle its <em>caller</em> asked for:
 * the top-left it was placed at and the height it was given.
 *
 * <p>A widget that knows it is not all of its box says so with {@link Boxed}, and
 * {@link #top}/{@link #height}/{@link #bottom} use it in preference to the raw
 * getters. Code laying out a column reads the box rather than {@code getY()} or
 * {@code getHeight()}, so the flow stays correct whatever the widgets inside measure.
 */
public final class Boxes {

    private Boxes() {}

    /** A widget whose box is not its bounds, so the two must be asked for apart. */
    public interface Boxed {
        /** Used in place of {@code getY()}: the top of the rectangle the caller asked for. */
        int boxTop();

        /** Used in place of {@code getHeight()}: the height that rectangle was given. */
        int boxHeight();
    }

    /** The top of {@code w}'s box, answered in boxes when it has one. */
    public static int top(final AbstractWidget w) {
        // A widget that is not Boxed is taken to be exactly its box, so its own bounds answer.
        return w instanceof Boxed b ? b.boxTop() : w.getY();
    }

    /** The height of {@code w}'s box, answered in boxes when it has one. */
    public static int height(final AbstractWidget w) {
        return w instanceof Boxed b ? b.boxHeight() : w.getHeight();
    }

    /** The bottom of {@code w}'s box, answered in boxes when it has one. */
    public static int bottom(final AbstractWidget w) {
        // The bottom is exclusive and comes from the box, not the bounds. A box at 20 with height
        // 12 ends at 32, where the next widget in a column can start.
        return top(w) + height(w);
    }

    /** Move the box's top to {@code top}. */
    public static void moveTo(final AbstractWidget w, final int top) {
        w.setY(top);
    }

    /** Shift the box by {@code dy}. */
    public static void moveBy(final AbstractWidget w, final int dy) {
        moveTo(w, top(w) + dy);
    }
}
