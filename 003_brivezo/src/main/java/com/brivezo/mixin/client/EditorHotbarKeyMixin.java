package com.brivezo.mixin.client;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.gui.ToolPickerScreen;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Screens;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Editor key handling at the source of the key event, while the editor is active and the mouse is grabbed. */
@Mixin(KeyboardHandler.class)
public class EditorHotbarKeyMixin {

    /**
     * Cancelling here keeps the key from vanilla keybinds and screens; key releases always pass
     * through untouched.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void buildprint$toolKeys(long window, int action, KeyEvent event, CallbackInfo ci) {
        if (!EditorMode.isActive() || (action != Keys.PRESS && action != Keys.REPEAT)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Ignores other windows and any key while the cursor is free, so typing in menus and chat
        // is unaffected.
        if (mc.getWindow().handle() != window || !mc.mouseHandler.isMouseGrabbed()) {
            return;
        }
        int key = event.key();
        // The editor's toggle key is left to its own handler.
        if (EditorController.isToggleKey(event)) {
            return;
        }
        // Esc cancels the current gesture, or closes the editor when there is none.
        if (key == Keys.KEY_ESCAPE) {
            // Esc repeats are swallowed without effect, so holding Esc cannot cancel a gesture and
            // then also close the editor.
            if (action == Keys.PRESS && !EditorController.cancelGesture()) {
                EditorController.close(mc);
            }
            ci.cancel();
            return;
        }
        // Nudge keys come first and also react to key repeats.
        if (EditorController.onNudgeKey(key)) {
            ci.cancel();
            return;
        }
        // Everything below reacts to presses only.
        if (action != Keys.PRESS) {
            return;
        }
        // Hotbar number keys select editor tools.
        int hotbar = EditorController.hotbarSlot(k -> k.matches(event));
        // A value above zero selects that tool; zero or less means no hotbar key matched.
        if (hotbar > 0) {
            EditorController.selectToolByNumber(hotbar);
            ci.cancel();
            return;
        }
        // Enter is taken only when a guide step accepts the skip; otherwise it falls through to the checks below.
        if (key == Keys.KEY_RETURN && EditorController.onGuideSkipKey()) {
            ci.cancel();
        } else if (key == Keys.KEY_DELETE || key == Keys.KEY_BACKSPACE) {
            EditorController.deleteActiveRegion();
            ci.cancel();
        } else if (key == Keys.KEY_Z && EditorController.onUndoKey()) {
            ci.cancel();
        } else if (key == Keys.KEY_P && EditorController.onPivotKey(mc)) {
            ci.cancel();
        } else if (key == Keys.KEY_R && EditorController.onPivotResetKey()) {
            ci.cancel();
        } else if (key == Keys.KEY_N && EditorController.onNewRegionKey()) {
            ci.cancel();
        } else if (key == Keys.KEY_C) {
            EditorController.switchCamera(mc);
            ci.cancel();
        } else if (key == Keys.KEY_LBRACKET) {
            // [ and ] cycle the target.
            EditorController.cycleTarget(-1);
            ci.cancel();
        } else if (key == Keys.KEY_RBRACKET) {
            EditorController.cycleTarget(1);
            ci.cancel();
        } else if (BuildprintClient.editorCardKey() != null && BuildprintClient.editorCardKey().matches(event)) {
            EditorController.toggleControlsCard();
            ci.cancel();
        } else if (mc.options.keyDrop.matches(event)) {
            // The vanilla drop and inventory keys step through the tools.
            EditorController.stepTool(-1);
            ci.cancel();
        } else if (mc.options.keyInventory.matches(event)) {
            EditorController.stepTool(1);
            ci.cancel();
        } else if (key == Keys.KEY_TAB) {
            // Tab opens the tool picker.
            Screens.open(ToolPickerScreen.byTab());
            ci.cancel();
        }
    }
}
