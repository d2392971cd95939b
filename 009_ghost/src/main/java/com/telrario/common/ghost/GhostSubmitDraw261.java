/*
 * Implements the prepare, draw and discard calls for one renderer API. prepare hands back the
 * storage unchanged. draw renders everything captured under the given view and ends the main and
 * crumbling buffer batches. discard clears the storage. The dispatcher is constructed around a
 * specific storage, so one instance is cached and rebuilt whenever a different storage object
 * arrives.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/** Draws captured submits through a dispatcher bound to the storage, then flushes the buffer sources. */
public final class GhostSubmitDraw261 {
    private GhostSubmitDraw261() {}

    private static FeatureRenderDispatcher dispatcher;
    private static SubmitNodeStorage dispatcherStorage;

    private static FeatureRenderDispatcher dispatcher(SubmitNodeStorage storage) {
        // The comparison is by identity: a new storage object replaces the cached dispatcher,
        // while the same object reuses it.
        if (dispatcher == null || dispatcherStorage != storage) {
            Minecraft minecraft = Minecraft.getInstance();
            RenderBuffers buffers = minecraft.renderBuffers();
            dispatcher = new FeatureRenderDispatcher(storage, minecraft.getModelManager(),
                    buffers.bufferSource(), minecraft.getAtlasManager(),
                    buffers.outlineBufferSource(), buffers.crumblingBufferSource(), minecraft.font, minecraft.gameRenderer.getGameRenderState());
            dispatcherStorage = storage;
        }
        return dispatcher;
    }

    /**
     * view is unused here; all work happens in draw.
     */
    public static Object prepare(SubmitNodeStorage storage, Matrix4fc view) {
        return storage;
    }

    public static void draw(Object prepared, Object passHandle, Matrix4fc view) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // The push and the pop in finally restore the caller's model-view matrix even if rendering
        // throws. passHandle is unused in this version.
        modelView.pushMatrix();
        try {
            modelView.set(new Matrix4f(view));
            dispatcher((SubmitNodeStorage) prepared).renderAllFeatures();
            RenderBuffers buffers = Minecraft.getInstance().renderBuffers();
            // The batches are ended inside the try, so buffered geometry is flushed before the
            // model-view matrix is popped.
            buffers.bufferSource().endBatch();
            buffers.crumblingBufferSource().endBatch();
        } finally {
            modelView.popMatrix();
        }
    }

    public static void discard(Object prepared) {
        ((SubmitNodeStorage) prepared).clear();
    }
}
