package com.telrario.common.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/**
 * The 2D drawing seam: screens and widgets draw and request cursors through this rather than
 * through a version's graphics class.
 */
public interface Gfx {

    int guiWidth();

    int guiHeight();

    /** Fill a screen-space rectangle (x1,y1 inclusive, x2,y2 exclusive) with one ARGB colour. */
    void fill(int x1, int y1, int x2, int y2, int argb);

    /**
     * Fill a rectangle with a vertical gradient running from {@code topArgb} at the first row to
     * {@code bottomArgb} at the last, interpolating each channel. This default draws it one row at
     * a time.
     */
    default void fillGradient(int x1, int y1, int x2, int y2, int topArgb, int bottomArgb) {
        // A zero or negative height draws no rows.
        int h = y2 - y1;
        for (int y = y1; y < y2; y++) {
            // t runs from 0 on the first row to 1 on the last, so three rows get 0, 0.5 and 1. A
            // single row gets the top colour.
            float t = h <= 1 ? 0f : (y - y1) / (float) (h - 1);
            int c = 0;
            // All four bytes are interpolated, alpha included: from 0xFF000000 to 0x00000000, the
            // middle of three rows gets alpha round(127.5) = 128.
            for (int shift = 0; shift < 32; shift += 8) {
                int topChannel = (topArgb >>> shift) & 0xff;
                int bottomChannel = (bottomArgb >>> shift) & 0xff;
                // Each channel ends within 0..255, so nothing carries into the next byte.
                c |= Math.round(topChannel + (bottomChannel - topChannel) * t) << shift;
            }
            // There is one fill per row, so the cost grows with the height.
            fill(x1, y, x2, y + 1, c);
        }
    }

    /** Clip everything drawn until the matching {@link #disableScissor} to one screen rectangle. */
    void enableScissor(int x1, int y1, int x2, int y2);

    void disableScissor();

    void blurBeforeThisStratum();

    void nextStratum();

    Pose pose();

    /** Ask for the mouse cursor shape {@code cursor}. */
    void requestCursor(Cursor cursor);

    void text(Font font, String text, int x, int y, int argb);

    void text(Font font, String text, int x, int y, int argb, boolean shadow);

    void text(Font font, Component text, int x, int y, int argb);

    void text(Font font, Component text, int x, int y, int argb, boolean shadow);

    void text(Font font, FormattedCharSequence text, int x, int y, int argb);

    void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow);

    /** Vanilla item render. */
    void item(ItemStack stack, int x, int y);

    void fakeItem(ItemStack stack, int x, int y);

    void itemDecorations(Font font, ItemStack stack, int x, int y);

    /** Arm a tooltip — drawn next frame, like vanilla's {@code setTooltipForNextFrame}. */
    void setTooltipForNextFrame(Component text, int mouseX, int mouseY);

    void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY);

    void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY);

    void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY);

    /** The current matrix stack. */
    interface Pose {
        /**
         * Every Pose operation returns the Pose, so calls can be chained.
         */
        Pose pushMatrix();

        Pose popMatrix();

        Pose translate(float x, float y);

        Pose scale(float x, float y);

        /** Rotate about the origin, in radians. */
        Pose rotate(float radians);

        /** Where a local point lands on screen. */
        Vector2f transformPosition(float x, float y, Vector2f dest);
    }

    /** The cursor shapes that can be asked for. */
    enum Cursor {
        ARROW,
        IBEAM,
        CROSSHAIR,
        POINTING_HAND,
        RESIZE_NS,
        RESIZE_EW,
        RESIZE_ALL,
        NOT_ALLOWED
    }
}
