/*
 * Gathers the game and UI calls the report client needs in one place: a multi-line text box for
 * the report body, a screen resize, and a screenshot of the client's main render target. Each
 * method passes its arguments straight to the game and adds no state of its own.
 */
package com.telrario.common.report;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.compat.Frames;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Game calls the report client goes through, kept in one place. */
final class ReportCalls {
    private ReportCalls() {}

    /** A borderless multi-line text box in the given ink colour. */
    static MultiLineEditBox bodyBox(Font font, int x, int y, int w, int h, int ink, boolean shadow, Component label) {
        // Background and decorations are switched off, so only the text shows, and the cursor
        // takes the same ink as the text.
        return new MultiLineEditBox.Builder()
                .setX(x)
                .setY(y)
                .setShowBackground(false)
                .setShowDecorations(false)
                .setTextColor(ink)
                .setTextShadow(shadow)
                .setCursorColor(ink)
                .build(font, w, h, label);
    }

    static void resize(Screen screen, int width, int height) {
        screen.resize(width, height);
    }

    static void screenshot(Consumer<NativeImage> then) throws Throwable {
        // The captured image goes to the consumer rather than being returned, and callers must
        // handle the declared Throwable.
        Screenshot.takeScreenshot(Frames.mainTarget(Minecraft.getInstance()), then);
    }
}
