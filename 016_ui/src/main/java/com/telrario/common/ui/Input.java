package com.telrario.common.ui;

/**
 * The modifier state of an input event.
 */
public interface Input {
    /**
     * Returns all modifier flags of the event packed into a single int.
     */
    int modifiers();

    boolean hasShiftDown();

    boolean hasControlDown();

    boolean hasAltDown();
}
