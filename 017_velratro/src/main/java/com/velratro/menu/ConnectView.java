/*
 * Draws the connecting screen by reusing LoadingArt, then overlays an abort button in LoadingArt's
 * scaled space. closeRect returns the same button rectangle in screen pixels, so the caller can
 * hit-test clicks on it.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;

import net.minecraft.class_2561;
import net.minecraft.class_332;

// Connecting-to-server screen: the shared loading art plus an abort button whose bounds closeRect gives.
public final class ConnectView {

    /**
     * Button size in unscaled layout units.
     */
    private static final float BW = 170, BH = 46;

    public static float[] closeRect(int w, int h) {
        float s = LoadingArt.scale(w, h);
        // The button is anchored to the bottom-right corner. For example, with s = 1 and w = 1920,
        // x = 1678 and the width is 170.
        return new float[]{w - 242 * s, h - 87.5f * s, BW * s, BH * s};
    }

    public static void draw(class_332 ctx, int w, int h, class_2561 status, int mx, int my) {
        // barReserve is shared static state, so it is set only for this call and reset to 0
        // afterwards.
        LoadingArt.barReserve = 198;
        LoadingArt.draw(ctx, "\u041F\u043E\u0434\u043A\u043B\u044E\u0447\u0435\u043D\u0438\u0435 \u043A \u0441\u0435\u0440\u0432\u0435\u0440\u0443", status == null ? "" : status.getString(), -1, 1);
        LoadingArt.barReserve = 0;

        float[] r = closeRect(w, h);
        float s = LoadingArt.scale(w, h);
        // Converts the screen-pixel rectangle back to layout units, because drawing is scaled by
        // s. Hover is still tested in screen pixels.
        float bx = r[0] / s, by = r[1] / s;
        boolean hover = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
        Gfx.begin(0, 0, s);
        Gfx.box(ctx, bx, by, BW, BH, 12, hover ? 0x33FFFFFF : 0x66000000, hover ? 0xCCFFFFFF : 0x40FFFFFF);
        Gfx.image(ctx, "xmark", bx + 24, by + 14, 18, 0xFFFFFFFF);
        Gfx.text(ctx, Gfx.Face.BOLD, "\u041F\u0440\u0435\u0440\u0432\u0430\u0442\u044C", bx + 54, by + 23, 0xFFFFFFFF, 16);
        // Restores full alpha for whatever draws next.
        Gfx.setAlpha(1);
    }

    private ConnectView() {}
}
