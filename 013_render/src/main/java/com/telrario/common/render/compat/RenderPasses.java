package com.telrario.common.render.compat;

/**
 * Holds the render pass object currently set by the caller, until it is
 * replaced or cleared.
 */
public final class RenderPasses {

    /**
     * A plain static field with no synchronization; after clear(), get() returns null until the
     * next set().
     */
    private static Object current;

    private RenderPasses() {
    }

    public static void set(final Object pass) {
        current = pass;
    }

    public static Object get() {
        return current;
    }

    public static void clear() {
        current = null;
    }

}
