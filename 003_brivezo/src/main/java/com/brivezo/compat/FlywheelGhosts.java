package com.brivezo.compat;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Marks the ghost drawing of block entities that need their renderer while
 * drawn (Copycats' copycat block entities).
 */
public final class FlywheelGhosts {

    private static final String COPYCAT = "com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity";

    /** Whether such a block entity is being drawn right now. */
    private static boolean drawing;

    private static Class<?> copycat;
    private static boolean looked;

    private FlywheelGhosts() {
    }

    public static boolean drawing() {
        return drawing;
    }

    /**
     * Whether this block entity is a copycat. The interface is looked up once,
     * through the first block entity's class loader.
     */
    public static boolean needsRenderer(BlockEntity be) {
        // The result is kept for every later call, even when it is null, so only the first block
        // entity's class loader is ever asked.
        if (!looked) {
            looked = true;
            try {
                // Passing false loads the interface without running its static initializers.
                copycat = Class.forName(COPYCAT, false, be.getClass().getClassLoader());
            } catch (ClassNotFoundException | LinkageError none) {
                // Copycats isn't installed.
                copycat = null;
            }
        }
        return copycat != null && copycat.isInstance(be);
    }

    public static void draw(BlockEntity be, Runnable draw) {
        if (!needsRenderer(be)) { draw.run(); return; }
        // The flag is reset in finally, so an exception from draw can't leave it set. It is a
        // single flag, not a counter.
        drawing = true;
        try { draw.run(); } finally { drawing = false; }
    }
}
