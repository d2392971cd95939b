/*
 * Cancels the first-person hands-and-items drawing at its start while the editor is active. The
 * target is named by string and two method names are listed, so the hook attaches to whichever one
 * the game provides.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the first-person hands while the editor is active. */
@Mixin(targets = "net.minecraft.client.renderer.ItemInHandRenderer")
public class HandRendererMixin262 {
    /**
     * The parameter list must match the target method's, or this hook cannot apply to it.
     */
    @Inject(method = { "submitHandsWithItems", "renderHandsWithItems" },
            at = @At("HEAD"), cancellable = true)
    private void buildprint$hideHandInEditor(float partialTick, PoseStack pose, SubmitNodeCollector collector,
            LocalPlayer player, int packedLight, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole routine, held items included.
        if (EditorMode.isActive()) {
            ci.cancel();
        }
    }
}
