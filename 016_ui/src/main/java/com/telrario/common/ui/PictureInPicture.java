package com.telrario.common.ui;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.api.SoftApi;
import com.telrario.common.compat.McVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Submits a picture-in-picture render state to the GUI, using whichever way the running game
 * offers: a submit method on the extractor, or its GUI render state directly.
 *
 * <p>Resolved once, off whatever is actually present.
 */
public final class PictureInPicture {

    /** {@code void(PictureInPictureRenderState)} on the extractor itself, if it has it. */
    private static final MethodHandle SUBMIT = find(() -> MethodHandles.publicLookup()
            .findVirtual(GuiGraphicsExtractor.class, "submitPictureInPictureRenderState",
                    MethodType.methodType(void.class, PictureInPictureRenderState.class)));

    /** Getter for the extractor's {@code guiRenderState}, looked up only when there is no submit method. */
    private static final MethodHandle STATE = SUBMIT != null ? null : find(() -> MethodHandles
            .publicLookup().findGetter(GuiGraphicsExtractor.class, "guiRenderState", GuiRenderState.class));

    private static final SoftApi SPATIAL_GUI = SoftApi.of("spatial_gui",
            "org.tastytrash.spatialGUI.api.SpatialGUIAPI");

    private static final Method SPATIAL_GUI_ACTIVE = SPATIAL_GUI.method("isActive");

    private static boolean warned;

    private PictureInPicture() {}

    /**
     * Whether picture-in-picture elements should be drawn here.
     *
     * @return {@code false} only on 26.2 and later while Spatial GUI reports itself active
     */
    public static boolean shownHere() {
        // This short-circuits, so Spatial GUI is never queried before 26.2.
        return !McVersion.IS_26_2_PLUS || !SPATIAL_GUI.call(SPATIAL_GUI_ACTIVE, false);
    }

    public static void submit(GuiGraphicsExtractor ctx, PictureInPictureRenderState state) {
        try {
            // The extractor's own submit method is preferred. The render state getter is looked up
            // only when that method is missing.
            if (SUBMIT != null) SUBMIT.invoke(ctx, state);
            else if (STATE != null) ((GuiRenderState) STATE.invoke(ctx)).addPicturesInPictureState(state);
            else if (!warned) {
                // With neither route available, the state is dropped and this warning is logged
                // only once.
                warned = true;
                TelraRioCommon.LOGGER.warn("No way to submit a picture-in-picture element on this loader");
            }
        } catch (Throwable t) {
            // MethodHandle.invoke declares Throwable. Unchecked throwables pass through unchanged,
            // and checked ones are wrapped.
            if (t instanceof RuntimeException re) throw re;
            if (t instanceof Error e) throw e;
            throw new IllegalStateException(t);
        }
    }

    public static void submit(Gfx ctx, PictureInPictureRenderState state) {
        submit(ExtractorGfx.unwrap(ctx), state);
    }

    private interface Lookup { MethodHandle get() throws ReflectiveOperationException; }

    /**
     * Any lookup failure yields null, which marks that route as missing.
     */
    private static MethodHandle find(Lookup l) {
        try { return l.get(); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }
}
