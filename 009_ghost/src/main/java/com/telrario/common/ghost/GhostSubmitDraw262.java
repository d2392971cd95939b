/*
 * Keeps the prepare, draw and discard calls, but the dispatcher is built once without a storage
 * and receives the storage on each call. draw renders the storage under a temporary model-view
 * override. discard prepares a frame from the storage and closes it at once without drawing it.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/** Draws captured submits by passing the storage to a shared dispatcher. */
public final class GhostSubmitDraw262 {
    private GhostSubmitDraw262() {}

    private static FeatureRenderDispatcher dispatcher;

    private static FeatureRenderDispatcher dispatcher() {
        // The dispatcher is built lazily on first use and then kept. Because it holds no storage,
        // the single instance serves every call.
        if (dispatcher == null) {
            Minecraft minecraft = Minecraft.getInstance();
            dispatcher = new FeatureRenderDispatcher(minecraft.gameRenderer.renderBuffers(),
                    minecraft.getModelManager(),
                    minecraft.getAtlasManager(), minecraft.font, minecraft.gameRenderer.gameRenderState());
        }
        return dispatcher;
    }

    public static Object prepare(SubmitNodeStorage storage, Matrix4fc view) {
        return storage;
    }

    public static void draw(Object prepared, Object passHandle, Matrix4fc view) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            modelView.set(new Matrix4f(view));
            // passHandle is ignored, and the storage is passed straight to the shared dispatcher.
            dispatcher().renderAllFeatures((SubmitNodeStorage) prepared);
        } finally {
            modelView.popMatrix();
        }
    }

    public static void discard(Object prepared) {
        dispatcher().prepareFrame((SubmitNodeStorage) prepared).close();
    }
}
