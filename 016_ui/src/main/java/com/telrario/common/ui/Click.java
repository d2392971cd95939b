package com.telrario.common.ui;

/**
 * A mouse button event: where it happened and which button it was.
 */
public interface Click extends Input {
    /**
     * Coordinates are doubles, the form the hit test in Draw.over takes.
     */
    double x();
    double y();
    int button();
}
