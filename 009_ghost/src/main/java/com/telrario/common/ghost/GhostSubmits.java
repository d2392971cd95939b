package com.telrario.common.ghost;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Versioned;
import com.telrario.common.render.compat.IrisShim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Shader-compat entity-ghost rendering. Without shaders, ghosts submit straight to the level collector. While
 * shaders are active, they are collected into a separate submit storage that is prepared and drawn later through
 * the version-specific {@code GhostSubmitDraw} class, looked up reflectively; {@link #target} falls back to the
 * level collector when no such class is available.
 */
public final class GhostSubmits {
    private GhostSubmits() {}

    private static final String BASE = "com.telrario.common.ghost.GhostSubmitDraw";
    /**
     * A null handle means no versioned class was found, and target then keeps ghosts on the level
     * collector.
     */
    private static final MethodHandle PREPARE = Versioned.staticMethod(BASE, true, "prepare",
            MethodType.methodType(Object.class, SubmitNodeStorage.class, Matrix4fc.class));
    private static final MethodHandle DRAW = Versioned.staticMethod(BASE, true, "draw",
            MethodType.methodType(void.class, Object.class, Object.class, Matrix4fc.class));
    private static final MethodHandle DISCARD = Versioned.staticMethod(BASE, true, "discard",
            MethodType.methodType(void.class, Object.class));

    private static SubmitNodeStorage storage;
    private static boolean pending;
    private static Object prepared;

    /** The collector ghosts should submit to: the separate storage while shaders are active, else the given one. */
    public static SubmitNodeCollector target(SubmitNodeCollector direct) {
        // Without shaders or the versioned class, ghosts go to the given collector and pending is
        // left unchanged.
        if (!IrisShim.shadersActive() || PREPARE == null) return direct;
        // The storage is created on first use and reused every frame after.
        if (storage == null) storage = new SubmitNodeStorage();
        pending = true;
        return storage;
    }

    /** Whether the last collection routed ghosts into the separate storage. */
    static boolean pending() {
        return pending;
    }

    /** Prepares the captured submits with the given view matrix, replacing any earlier prepared frame. */
    static void prepare(Matrix4fc view) {
        if (!pending) return;
        // Pending is cleared before invoking, so a failing prepare is not retried on the same
        // capture. The old frame is discarded first so only one frame is ever held.
        pending = false;
        discardPrepared();
        try {
            // On failure, prepared stays null and the next draw does nothing.
            prepared = PREPARE.invoke(storage, view);
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("entity ghosts after the shader composite: prepare failed", t);
        }
    }

    /** Draws the prepared ghosts into the given render pass, if any were prepared. */
    static void draw(Object pass, Matrix4fc view) {
        Object frame = prepared;
        // Prepared is cleared before drawing, so a frame is drawn at most once even if the draw
        // throws.
        prepared = null;
        if (frame == null) return;
        try {
            DRAW.invoke(frame, pass, view);
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.error("entity ghosts after the shader composite: draw failed", t);
        }
    }

    /** Per-frame guard: drops anything captured or prepared that was never drawn. */
    static void startFrame() {
        // Captures that were never prepared are prepared with an identity view only so the next
        // line can discard them, rather than carrying them into this frame.
        if (pending) prepare(new Matrix4f());
        discardPrepared();
    }

    private static void discardPrepared() {
        Object frame = prepared;
        prepared = null;
        if (frame != null && DISCARD != null) {
            // Discard failures are dropped, because the reference is already cleared either way.
            try { DISCARD.invoke(frame); } catch (Throwable ignored) { }
        }
    }
}
