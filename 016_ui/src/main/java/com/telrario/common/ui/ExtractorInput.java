/*
 * Converts vanilla input events to and from the Input, KeyPress and Click types by wrapping each
 * event in a small record. The general of method picks the record by the event's runtime class:
 * key events become Key, mouse button events become Mouse, and any other input becomes Other. The
 * unwrap methods cast back and return the held event, so they accept only values made by the of
 * methods here. Null maps to null in both directions, and every wrap creates a new record.
 */
package com.telrario.common.ui;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * The {@link Input} side of {@link ExtractorGfx}: wraps the input event classes in the
 * {@link Input} types and unwraps them again.
 */
public final class ExtractorInput {

    private ExtractorInput() {
    }

    public static KeyPress of(KeyEvent e) {
        return e == null ? null : new Key(e);
    }

    public static Click of(MouseButtonEvent e) {
        return e == null ? null : new Mouse(e);
    }

    /** Wraps any input event as the most specific {@link Input} type that fits it. */
    public static Input of(InputWithModifiers e) {
        if (e == null) {
            return null;
        }
        if (e instanceof KeyEvent k) {
            return new Key(k);
        }
        if (e instanceof MouseButtonEvent m) {
            return new Mouse(m);
        }
        // Other implements neither KeyPress nor Click, so callers testing for those types see only
        // its modifier state.
        return new Other(e);
    }

    public static KeyEvent unwrap(KeyPress k) {
        // A KeyPress that is not a Key made here throws ClassCastException on this cast.
        return k == null ? null : ((Key) k).e;
    }

    public static MouseButtonEvent unwrap(Click c) {
        return c == null ? null : ((Mouse) c).e;
    }

    public static InputWithModifiers unwrap(Input i) {
        if (i == null) {
            return null;
        }
        if (i instanceof Key k) {
            return k.e;
        }
        if (i instanceof Mouse m) {
            return m.e;
        }
        // Anything that is neither Key nor Mouse is assumed to be Other; any other Input
        // implementation throws ClassCastException.
        return ((Other) i).e;
    }

    /**
     * Record equality delegates to the wrapped event, so two wrappers of the same event compare
     * equal.
     */
    private record Key(KeyEvent e) implements KeyPress {
        @Override public int key() { return e.key(); }
        @Override public int modifiers() { return e.modifiers(); }
        @Override public boolean isEscape() { return e.isEscape(); }
        @Override public boolean isSelection() { return e.isSelection(); }
        @Override public boolean isConfirmation() { return e.isConfirmation(); }
        @Override public boolean hasShiftDown() { return e.hasShiftDown(); }
        @Override public boolean hasControlDown() { return e.hasControlDown(); }
        @Override public boolean hasAltDown() { return e.hasAltDown(); }
    }

    /**
     * Coordinates stay doubles as the event gives them; any rounding is left to the caller.
     */
    private record Mouse(MouseButtonEvent e) implements Click {
        @Override public double x() { return e.x(); }
        @Override public double y() { return e.y(); }
        @Override public int button() { return e.button(); }
        @Override public int modifiers() { return e.modifiers(); }
        @Override public boolean hasShiftDown() { return e.hasShiftDown(); }
        @Override public boolean hasControlDown() { return e.hasControlDown(); }
        @Override public boolean hasAltDown() { return e.hasAltDown(); }
    }

    /** Any other input, which only says which modifiers were held. */
    private record Other(InputWithModifiers e) implements Input {
        @Override public int modifiers() { return e.modifiers(); }
        @Override public boolean hasShiftDown() { return e.hasShiftDown(); }
        @Override public boolean hasControlDown() { return e.hasControlDown(); }
        @Override public boolean hasAltDown() { return e.hasAltDown(); }
    }
}
