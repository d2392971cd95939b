/*
 * After vanilla gathers the visible entities, adds a render state for the local player when the
 * editor is active and another entity is the camera, keeping the body visible from the editor's
 * viewpoint. The state comes from the shadowed vanilla extractEntity and is appended to the
 * frame's list, with no frustum check of its own.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;
import com.telrario.common.freecam.FreeCameras;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Re-adds the player body to the extracted entities while the editor views the world from another camera. */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixinSince262 {

    /**
     * Shadow of vanilla's per-entity extraction, so the added body gets the same kind of render
     * state as any other extracted entity.
     */
    @Shadow
    protected abstract EntityRenderState extractEntity(Entity entity, float partialTick);

    /** After entities extract, and only when the editor is active. */
    @Inject(method = "extractVisibleEntities", at = @At("TAIL"))
    private void buildprint$showFrozenBody(Camera camera, Frustum frustum,
                                           DeltaTracker deltaTracker,
                                           LevelRenderState state,
                                           CallbackInfo ci) {
        if (!EditorMode.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Only a detached camera needs the body added; with the player as camera entity the list
        // is left alone.
        if (mc.getCameraEntity() == mc.player) return;
        // FreeCameras can keep the body hidden, which wins over the editor.
        if (FreeCameras.hidesBody(mc.player)) return;
        try {
            // The partial tick lets the body interpolate between ticks like the other entities
            // this frame.
            EntityRenderState ers =
                    this.extractEntity(mc.player, deltaTracker.getGameTimeDeltaPartialTick(false));
            // A null state is skipped rather than added to the list.
            if (ers != null) {
                state.entityRenderStates.add(ers);
            }
        } catch (Throwable ignored) {
            // Best-effort; never crash a frame over the player body.
        }
    }
}
