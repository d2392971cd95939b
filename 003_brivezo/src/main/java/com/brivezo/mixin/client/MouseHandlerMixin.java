/*
 * Intercepts mouse buttons and scrolling at their source. With the editor active and the mouse
 * grabbed, buttons and scroll go to EditorController and vanilla handling is cancelled; with the
 * editor off, a right-button press may be taken by BuildAssist instead. Every button event reaches
 * RawMouse first, whatever the mode.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.compat.RawMouse;
import com.telrario.common.compat.Keys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Editor mode takes the mouse while it is grabbed; menus and chat keep their clicks. */
@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    /**
     * Both onButton hooks run at HEAD; the assist hook returns at once while the editor is active,
     * so the two never act on the same event.
     */
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void buildprint$editorClick(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // The raw button feed is updated before any early-out.
        RawMouse.onButton(buttonInfo.button(), action);
        if (!EditorMode.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.mouseHandler.isMouseGrabbed()) {
            return; // menus, inventory, chat: behave normally while the editor is in the background
        }
        // Every action, press or release, is forwarded with its modifiers.
        EditorController.onMouseButton(
                buttonInfo.button(), buttonInfo.modifiers(), action);
        // Cancelling keeps vanilla from attacking or using with this click.
        ci.cancel();
    }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void buildprint$assistClick(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        // Only presses count; release events pass straight through to vanilla.
        if (EditorMode.isActive() || action != Keys.PRESS || !BuildAssist.enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.mouseHandler.isMouseGrabbed()) {
            return; // menus and chat keep their clicks
        }
        int b = buttonInfo.button();
        // Only the right button is considered; other buttons go on to vanilla.
        if (b == Keys.MOUSE_BUTTON_RIGHT) {
            // A true result means the assist placed something and vanilla use is skipped;
            // otherwise letThrough is called and vanilla handles the click.
            if (BuildAssist.tryPlace(mc)) {
                ci.cancel();
            } else {
                BuildAssist.letThrough();
            }
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void buildprint$editorScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (!EditorMode.isActive()) {
            return;
        }
        if (!Minecraft.getInstance().mouseHandler.isMouseGrabbed()) {
            return;
        }
        // Cancelling means vanilla scroll handling, such as changing the hotbar slot, does not
        // happen.
        EditorController.onScroll(xOffset, yOffset);
        ci.cancel();
    }
}
