package com.telrario.common.ui;

/**
 * A key event, with the modifier state of {@link Input}.
 */
public interface KeyPress extends Input {
    /**
     * The numeric key code.
     */
    int key();

    /**
     * These classify the key; each implementation decides which key codes match.
     */
    boolean isEscape();

    boolean isSelection();

    boolean isConfirmation();
}
