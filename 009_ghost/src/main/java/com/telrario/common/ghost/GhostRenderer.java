/*
 * Forwards ghost rendering calls to static methods resolved by name and signature through
 * Versioned.staticMethod against the class named in BASE, one MethodHandle per operation, each
 * looked up once when the class initialises. Each method first checks its handle: a null handle
 * makes it do nothing or return a fallback. Any throwable from the call is logged at warn with the
 * operation name and turned into the same fallback. Callers therefore never see a failure: void
 * calls are skipped, booleans read false, progress reads -1 and bounds read null.
 */
package com.telrario.common.ghost;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.McVersion;
import com.telrario.common.compat.Versioned;
import com.telrario.common.render.LevelFrame;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public final class GhostRenderer {
    /**
     * The same class name is used for every handle below, so each operation fails on its own when
     * its method or signature cannot be found.
     */
    private static final String BASE = "com.telrario.common.ghost.GhostRenderer";

    private static final MethodHandle ON_RESOURCE_RELOAD = Versioned.staticMethod(BASE, true,
            "onResourceReload", MethodType.methodType(void.class));

    private static final MethodHandle RENDER = Versioned.staticMethod(BASE, true,
            "render", MethodType.methodType(void.class, LevelFrame.class));

    private static final MethodHandle GPU_RENDER = Versioned.staticMethod(BASE, true,
            "gpuRender", MethodType.methodType(void.class, LevelFrame.class));

    /**
     * Declaring the pass as Object lets it be forwarded without this class naming its type.
     */
    private static final MethodHandle DRAW_AFTER_COMPOSITE = Versioned.staticMethod(BASE, true,
            "drawAfterComposite",
            MethodType.methodType(void.class, Object.class, Vec3.class, Matrix4fc.class, Frustum.class));

    private static final MethodHandle SUBMIT_PREVIEW = Versioned.staticMethod(BASE, true,
            "submitPreview",
            MethodType.methodType(void.class, GhostSource.class, SubmitNodeCollector.class, int.class, Matrix4f.class));

    private static final MethodHandle SUBMIT_PREVIEW_BLEND = Versioned.staticMethod(BASE, true,
            "submitPreview",
            MethodType.methodType(void.class, GhostSource.class, SubmitNodeCollector.class, int.class, Matrix4f.class, boolean.class));

    // The buffer-source draw paths are not resolved on 26.2+.
    private static final MethodHandle DRAW_PREVIEW_BLEND = McVersion.IS_26_2_PLUS ? null
            : Versioned.staticMethod(BASE, true,
            "drawPreview",
            MethodType.methodType(void.class, GhostSource.class, Object.class, int.class, Matrix4f.class, boolean.class));

    /**
     * Same null-on-26.2+ rule as DRAW_PREVIEW_BLEND, so both drawPreview overloads do nothing
     * there.
     */
    private static final MethodHandle DRAW_PREVIEW = McVersion.IS_26_2_PLUS ? null
            : Versioned.staticMethod(BASE, true,
            "drawPreview",
            MethodType.methodType(void.class, GhostSource.class, Object.class, int.class, Matrix4f.class));

    private static final MethodHandle PREVIEW_COMPLETE = Versioned.staticMethod(BASE, true,
            "previewComplete", MethodType.methodType(boolean.class, GhostSource.class));

    private static final MethodHandle PREVIEW_PROGRESS = Versioned.staticMethod(BASE, true,
            "previewProgress", MethodType.methodType(float.class, GhostSource.class));

    /**
     * Resolved like the others; ready(String) answers false whenever it cannot be called.
     */
    private static final MethodHandle READY = Versioned.staticMethod(BASE, true,
            "ready", MethodType.methodType(boolean.class, String.class));

    private static final MethodHandle PREVIEW_BOUNDS = Versioned.staticMethod(BASE, true,
            "previewBounds", MethodType.methodType(float[].class, GhostSource.class));

    private GhostRenderer() {}

    public static void onResourceReload() {
        invoke(ON_RESOURCE_RELOAD, "onResourceReload");
    }

    /**
     * Called at the COLLECT_SUBMITS stage with the frame context; a failure skips this frame's
     * ghost submits and logs a warning.
     */
    public static void render(LevelFrame context) {
        if (RENDER == null) {
            return;
        }
        try {
            RENDER.invoke(context);
        } catch (Throwable t) {
            warn("render", t);
        }
    }

    /**
     * Called from two stages by GhostHooks, the second only when render passes exist; each call is
     * separate, so a failure in one is logged and the other still runs.
     */
    public static void gpuRender(LevelFrame context) {
        if (GPU_RENDER == null) {
            return;
        }
        try {
            GPU_RENDER.invoke(context);
        } catch (Throwable t) {
            warn("gpuRender", t);
        }
    }

    /**
     * Used by the shader post draw after compositing; all four values come from the frame and are
     * forwarded as given.
     */
    public static void drawAfterComposite(Object pass, Vec3 cam, Matrix4fc viewRotation, Frustum frustum) {
        if (DRAW_AFTER_COMPOSITE == null) {
            return;
        }
        try {
            DRAW_AFTER_COMPOSITE.invoke(pass, cam, viewRotation, frustum);
        } catch (Throwable t) {
            warn("drawAfterComposite", t);
        }
    }

    static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha, Matrix4f view) {
        if (SUBMIT_PREVIEW == null) {
            return;
        }
        try {
            SUBMIT_PREVIEW.invoke(source, collector, alpha, view);
        } catch (Throwable t) {
            warn("submitPreview", t);
        }
    }

    /**
     * The blend overload needs its own handle because the extra boolean changes the signature
     * looked up; either handle can be missing while the other works.
     */
    static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha,
            Matrix4f view, boolean blend) {
        if (SUBMIT_PREVIEW_BLEND == null) {
            return;
        }
        try {
            SUBMIT_PREVIEW_BLEND.invoke(source, collector, alpha, view, blend);
        } catch (Throwable t) {
            warn("submitPreview", t);
        }
    }

    /**
     * On 26.2+ the handle is null, so this returns before touching bufferSource.
     */
    static void drawPreview(GhostSource source, Object bufferSource, int alpha,
            Matrix4f view, boolean blend) {
        if (DRAW_PREVIEW_BLEND == null) {
            return;
        }
        try {
            DRAW_PREVIEW_BLEND.invoke(source, bufferSource, alpha, view, blend);
        } catch (Throwable t) {
            warn("drawPreview", t);
        }
    }

    static void drawPreview(GhostSource source, Object bufferSource, int alpha,
            Matrix4f view) {
        if (DRAW_PREVIEW == null) {
            return;
        }
        try {
            DRAW_PREVIEW.invoke(source, bufferSource, alpha, view);
        } catch (Throwable t) {
            warn("drawPreview", t);
        }
    }

    static boolean previewComplete(GhostSource source) {
        if (PREVIEW_COMPLETE == null) {
            return false;
        }
        try {
            // The cast fixes the call site's return type as boolean, matching the signature looked
            // up; a type mismatch or a callee exception lands in the catch and reads as false.
            return (boolean) PREVIEW_COMPLETE.invoke(source);
        } catch (Throwable t) {
            warn("previewComplete", t);
            return false;
        }
    }

    /** Negative when the implementation is unavailable or fails. */
    static float previewProgress(GhostSource source) {
        if (PREVIEW_PROGRESS == null) {
            return -1f;
        }
        try {
            return (float) PREVIEW_PROGRESS.invoke(source);
        } catch (Throwable t) {
            warn("previewProgress", t);
            return -1f;
        }
    }

    static boolean ready(String id) {
        if (READY == null) {
            return false;
        }
        try {
            return (boolean) READY.invoke(id);
        } catch (Throwable t) {
            warn("ready", t);
            return false;
        }
    }

    /** Preview bounds, or null when unavailable. */
    static float[] previewBounds(GhostSource source) {
        if (PREVIEW_BOUNDS == null) {
            return null;
        }
        try {
            return (float[]) PREVIEW_BOUNDS.invoke(source);
        } catch (Throwable t) {
            warn("previewBounds", t);
            return null;
        }
    }

    /**
     * Shared path for no-argument void handles; here only onResourceReload uses it.
     */
    private static void invoke(MethodHandle handle, String name) {
        if (handle == null) {
            return;
        }
        try {
            handle.invoke();
        } catch (Throwable t) {
            warn(name, t);
        }
    }

    private static void warn(String name, Throwable t) {
        // Every failing call logs, so an operation that keeps failing warns on each frame it is
        // called.
        TelraRioCommon.LOGGER.warn("ghost renderer {} failed", name, t);
    }
}
