package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.GameEvents;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves a toast on the right-hand side by the offset from {@link GameEvents#toastOffset}, by translating the
 * graphics context's pose around {@code extractRenderState} and restoring it afterwards.
 */
@Mixin(targets = "net.minecraft.client.gui.components.toasts.ToastManager$ToastInstance")
abstract class ToastInstanceMixin {
    @Shadow @Final private Toast toast;

    /** {@link #telrario_hooks$beforeToast} decided on a move, so the {@code RETURN} inject should undo it. */
    @Unique private boolean telrario_hooks$moved;

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void telrario_hooks$beforeToast(GuiGraphicsExtractor ctx, int guiWidth, CallbackInfo ci) {
        // Reset on every call so a previous frame's move can never trigger a pop in this one.
        telrario_hooks$moved = false;
        // Only toasts whose centre lies in the right half of the screen are moved.
        if (toast.xPos(guiWidth, 1.0f) + toast.width() / 2.0f < guiWidth / 2.0f) return;
        // The offset is {dx, dy}. For example, with guiWidth 320, a toast at x 200 and width 160
        // has its centre at 280, which is at least 160, so it gets here.
        int[] by = GameEvents.toastOffset(guiWidth, ctx.guiHeight());
        if (by == null || (by[0] == 0 && by[1] == 0)) return;
        // This push is matched by the pop in afterToast only because moved is set below.
        ctx.pose().pushMatrix();
        ctx.pose().translate(by[0], by[1]);
        telrario_hooks$moved = true;
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void telrario_hooks$afterToast(GuiGraphicsExtractor ctx, int guiWidth, CallbackInfo ci) {
        // Pops only when this call pushed, keeping the pose stack balanced.
        if (!telrario_hooks$moved) return;
        telrario_hooks$moved = false;
        ctx.pose().popMatrix();
    }
}
