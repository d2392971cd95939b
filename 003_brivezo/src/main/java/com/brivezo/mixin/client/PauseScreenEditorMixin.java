package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.telrario.common.ui.Screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a button to the pause menu that leaves the editor while it is active. */
@Mixin(PauseScreen.class)
public abstract class PauseScreenEditorMixin extends Screen {

    protected PauseScreenEditorMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void buildprint$leaveEditorButton(CallbackInfo ci) {
        // Only on the actual pause menu.
        if (!EditorMode.isActive() || !((PauseScreen) (Object) this).showsPauseMenu()) {
            return;
        }
        // Place the button below the lowest existing widget, or below a quarter of the height if there are none.
        int bottom = height / 4;
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget w) {
                bottom = Math.max(bottom, w.getY() + w.getHeight());
            }
        }
        int y = Math.min(bottom + 8, height - 24); // stay on-screen in short windows
        // Centred: 204 pixels wide, starting 102 left of mid-screen.
        addRenderableWidget(Button.builder(Component.translatable("buildprint.editor.pause.leave"), btn -> {
            EditorController.close(Minecraft.getInstance());
            // The editor is closed first, then the pause menu itself.
            Screens.open(null);
        }).bounds(width / 2 - 102, y, 204, 20).build());
    }
}
