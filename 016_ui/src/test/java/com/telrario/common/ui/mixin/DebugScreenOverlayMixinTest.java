/*
 * Checks that when a screen has drawn the debug overlay under itself, the regular overlay pass
 * that follows is skipped. The injected handler is called through reflection with a fresh
 * cancellable callback. The cancelled flag then shows whether that pass would be skipped.
 */
package com.telrario.common.ui.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Screens;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class DebugScreenOverlayMixinTest {
    /** The injected handler, run as the mixin runs it at the head of the regular overlay pass. */
    static boolean regularPassCancelled(GuiGraphicsExtractor g) throws Exception {
        // The handler is private to the mixin, so it is looked up by name and made accessible. If
        // the handler is renamed, the test fails at this lookup.
        Method m = DebugScreenOverlayMixin.class.getDeclaredMethod("telrario_ui$skipDrawnUnder", GuiGraphicsExtractor.class, CallbackInfo.class);
        m.setAccessible(true);
        // The second argument makes the callback cancellable, which lets the handler set the
        // cancelled flag.
        CallbackInfo ci = new CallbackInfo("extractRenderState", true);
        m.invoke(new DebugScreenOverlayMixin(), g, ci);
        return ci.isCancelled();
    }

    @Test
    void UI_J35_F1_overlayDrawnUnderAScreenIsNotDrawnAgainOverIt() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The overlay must be visible for the under pass to draw it, and it is toggled again at
        // the end.
        if (!mc.debugEntries.isOverlayVisible()) mc.debugEntries.toggleOverlay();
        GfxScreen screen = new GfxScreen(Component.literal("Any")) {};
        Screens.open(screen);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        int before = mc.getDebugOverlay().extracted;
        screen.extractBackground(g, 0, 0, 0f);
        assertEquals(before + 1, mc.getDebugOverlay().extracted);
        assertTrue(regularPassCancelled(g));
        // A second call with no new under pass must not cancel, so the skip covers only one pass.
        assertFalse(regularPassCancelled(g), "only the pass right after the under pass is skipped");
        Screens.open(null);
        mc.debugEntries.toggleOverlay();
    }
}
