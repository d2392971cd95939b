/*
 * Forwards render events to the profilers and the controller. Each callback reads the config
 * singleton on every call, so toggling profilerEnabled or controllerEnabled takes effect on the
 * next event. onChunkRebuild records rebuild time without using the section id. onFrameEnd closes
 * the current profiler frame and opens the next one, then advances the controller.
 * onVisibilityChanged does nothing.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.api;

import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;
import net.caffeinemc.mods.sodium.client.smoothgl.controller.SmoothGLController;
import net.caffeinemc.mods.sodium.client.smoothgl.hooks.RenderSectionHooks;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.RenderImpactProfiler;
import net.caffeinemc.mods.sodium.client.smoothgl.profiler.SmoothGLProfiler;

/**
 * Implementation of SmoothGL hooks interface.
 * Bridges Sodium's render events with SmoothGL's profiler and controller.
 */
public class SmoothGLApi implements RenderSectionHooks {
    private static SmoothGLApi instance;

    /**
     * Created lazily on first call and then shared by every caller.
     */
    public static SmoothGLApi getInstance() {
        if (instance == null) {
            instance = new SmoothGLApi();
        }
        return instance;
    }

    @Override
    public void onChunkRebuild(long sectionId, long durationNs) {
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        if (config.profilerEnabled) {
            RenderImpactProfiler.getInstance().recordChunkRebuild(durationNs);
        }
    }

    @Override
    public void onVisibilityChanged(long sectionId, boolean visible) {
        // Visibility changes are not tracked
    }

    @Override
    public void onFrameEnd(long currentTime) {
        // End profiler frame
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        if (config.profilerEnabled) {
            // End comes before start so each frame boundary closes the finished frame and opens
            // the next one at the same timestamp, leaving no gap between frames.
            RenderImpactProfiler.getInstance().endFrame(currentTime);
            RenderImpactProfiler.getInstance().startFrame(currentTime);
            SmoothGLProfiler.endFrame();
            SmoothGLProfiler.beginFrame();
        }

        // Update controller
        if (config.controllerEnabled) {
            SmoothGLController.getInstance().update(currentTime);
        }
    }
}
