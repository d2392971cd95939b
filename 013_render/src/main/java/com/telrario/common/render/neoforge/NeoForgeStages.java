/*
 * Hooks world render stages into NeoForge's client event bus. install registers two
 * highest-priority listeners. The custom-geometry submit event fires COLLECT_SUBMITS and then
 * BEFORE_GIZMOS. The after-opaque-features stage fires BEFORE_TRANSLUCENT. Each fire gets a
 * LevelFrame built from the event's render state and pose stack. The render pass getter is looked
 * up by reflection once, at class load, and any pass it returns is published through RenderPasses
 * only while BEFORE_TRANSLUCENT fires.
 */
package com.telrario.common.render.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.WorldStages;
import com.telrario.common.render.compat.RenderPasses;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge render stages bolted onto the game events.
 */
public final class NeoForgeStages {
    // Optional getter for the event's render pass; null when the event has none.
    private static final Method RENDER_PASS = renderPassGetter();

    private NeoForgeStages() {
    }

    /**
     * Each call adds two more listeners, so calling this twice fires every stage twice per frame.
     * The false argument means cancelled events are skipped.
     */
    public static void install() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, SubmitCustomGeometryEvent.class, event -> {
            // Taken from the client singleton, because this event is not asked for a renderer
            // here.
            LevelRenderer levelRenderer = Minecraft.getInstance().levelRenderer;
            // Order matters: COLLECT_SUBMITS gets the event's collector first, and gizmo listeners
            // run only after it.
            WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, new LevelFrame(
                    levelRenderer,
                    event.getLevelRenderState(),
                    pose(event.getPoseStack()),
                    event.getSubmitNodeCollector()
            ));
            // The gizmo stage gets a fresh pose stack and no submit collector.
            WorldStages.fire(WorldStages.Stage.BEFORE_GIZMOS, new LevelFrame(
                    levelRenderer,
                    event.getLevelRenderState(),
                    new PoseStack(),
                    null
            ));
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderLevelStageEvent.AfterOpaqueFeatures.class, event -> {
            // Expose the event's render pass while the stage fires, when there is one.
            Object pass = renderPass(event);
            // Setting and clearing only when a pass exists leaves RenderPasses untouched on frames
            // without one.
            if (pass != null) {
                RenderPasses.set(pass);
            }
            // The finally block clears the pass even if a stage listener throws, so it does not
            // outlive this stage.
            try {
                WorldStages.fire(WorldStages.Stage.BEFORE_TRANSLUCENT, new LevelFrame(
                        event.getLevelRenderer(),
                        event.getLevelRenderState(),
                        pose(event.getPoseStack()),
                        null
                ));
            } finally {
                if (pass != null) {
                    RenderPasses.clear();
                }
            }
        });
    }

    /**
     * A null stack from the event becomes a fresh identity stack, so listeners never receive null.
     */
    private static PoseStack pose(PoseStack stack) {
        return stack != null ? stack : new PoseStack();
    }

    /**
     * Returns null when the getter was not found or reflective invocation fails.
     */
    private static Object renderPass(RenderLevelStageEvent event) {
        if (RENDER_PASS == null) {
            return null;
        }
        try {
            return RENDER_PASS.invoke(event);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods. Any other runtime failure is logged, and stages then
     * fire without a pass.
     */
    private static Method renderPassGetter() {
        try {
            return RenderLevelStageEvent.AfterOpaqueFeatures.class.getMethod("getRenderPass");
        } catch (NoSuchMethodException e) {
            // No getter on this build; stages fire without a render pass.
            return null;
        } catch (RuntimeException e) {
            TelraRioCommon.LOGGER.warn("Could not read NeoForge's render pass getter", e);
            return null;
        }
    }
}
