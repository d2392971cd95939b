/*
 * Splits drawing into two steps. prepare turns the captured storage into a PreparedFrame while the
 * model-view matrix holds the view. draw later renders that frame into the RenderPass passed as
 * passHandle, again under a temporary view override. draw closes the frame in its finally block,
 * so a drawn frame should not also go to discard, which only closes it.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/** Prepares the captured frame up front and later renders it into the given render pass. */
public final class GhostSubmitDraw263 {
    private GhostSubmitDraw263() {}

    private static FeatureRenderDispatcher dispatcher;

    private static FeatureRenderDispatcher dispatcher() {
        if (dispatcher == null) {
            Minecraft minecraft = Minecraft.getInstance();
            dispatcher = new FeatureRenderDispatcher(minecraft.gameRenderer.renderBuffers(),
                    minecraft.getModelManager(),
                    minecraft.getAtlasManager(), minecraft.font, minecraft.gameRenderer.gameRenderState());
        }
        return dispatcher;
    }

    public static Object prepare(SubmitNodeStorage storage, Matrix4fc view) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            // The view is set before prepareFrame runs and popped in finally after the result is
            // taken, so the caller's matrix is back when the frame is returned.
            modelView.set(new Matrix4f(view));
            return dispatcher().prepareFrame(storage);
        } finally {
            modelView.popMatrix();
        }
    }

    public static void draw(Object prepared, Object passHandle, Matrix4fc view) {
        FeatureRenderDispatcher.PreparedFrame frame = (FeatureRenderDispatcher.PreparedFrame) prepared;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            modelView.set(new Matrix4f(view));
            // passHandle must be a RenderPass; any other object fails this cast with
            // ClassCastException.
            FeatureRenderDispatcher.renderAllFeatures((RenderPass) passHandle, frame);
        } finally {
            modelView.popMatrix();
            // Closing in finally ends the frame even when rendering throws, and only after the
            // model-view matrix has been restored.
            frame.close();
        }
    }

    public static void discard(Object prepared) {
        ((FeatureRenderDispatcher.PreparedFrame) prepared).close();
    }
}
