package com.telrario.common.onboarding;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Keycaps;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Tiny illustrations and stage drawings of the onboarding pages. All
 * graphics-context based (see {@link com.telrario.common.ui.Gfx}).
 */
public final class PageArt {
    private PageArt() {}

    /** Height of the drawn keycaps. */
    public static final int CAP_H = 16;

    /**
     * Key icon drawn right-aligned: {@code right}/{@code bottom} are the bottom
     * right corner. When {@code pressed}, the cap is drawn inside a ring —
     * {@code accent()} in house mode, otherwise white — and shifted down by one pixel.
     *
     * @return width of the drawn cap
     */
    public static int keycap(Gfx ctx, Font font, String label, int right, int bottom, boolean pressed) {
        int w = Draw.keycapWidth(font, label, CAP_H);
        int px = right - w;
        int py = bottom - CAP_H;
        if (pressed) {
            int ring = KitFrame.house(KitFrame.look()) ? House.accent() : 0xFFFFFFFF;
            // The ring reaches 2 px beyond the cap on the left and right, 1 px above and 2 px
            // below, because the pressed cap sits 1 px lower. Example: right=100, bottom=50, w=20
            // gives px=80, py=34, and the ring spans 78..102 × 33..52.
            ctx.fill(px - 2, py - 1, px + w + 2, py + CAP_H + 2, ring);
            // This black gap separates the ring from the cap and covers the cap's shifted position
            // py+1..py+CAP_H+1.
            ctx.fill(px - 1, py, px + w + 1, py + CAP_H + 1, 0xFF000000);
        }
        // The returned width is the cap only; the ring's extra 2 px on each side is not included,
        // so callers must leave room for it.
        Draw.keycap(ctx, font, label, px, py + (pressed ? 1 : 0), CAP_H);
        return w;
    }

    /** Like {@link #keycap(Gfx, Font, String, int, int, boolean)} for key mappings. */
    public static int keycap(Gfx ctx, Font font, KeyMapping key, int right, int bottom, boolean pressed) {
        return keycap(ctx, font, Keycaps.label(key), right, bottom, pressed);
    }

    /** Mouse icon at 2× scale, bottom aligned at {@code bottom}. */
    public static void mouse(Gfx ctx, int left, int bottom, OnboardingIcons.Icon icon) {
        // The sprite is stretched to twice its size and grows upward from bottom. Example: h()=12
        // puts the top at bottom−24.
        GuiSprites.blit(ctx, icon.sprite(), left, bottom - icon.h() * 2, icon.w() * 2, icon.h() * 2);
    }

    /**
     * White cursor with a black outline; the tip is at {@code x,y}. When {@code down}
     * (click feedback), the cursor moves down by one pixel over a translucent white square.
     */
    public static void pointer(Gfx ctx, int x, int y, boolean down) {
        if (down) {
            y += 1;
            // This is a 7×7 square around the shifted tip, drawn first so the cursor lies on top
            // of it.
            ctx.fill(x - 3, y - 3, x + 4, y + 4, 0x60FFFFFF);
        }
        // Draw the fill before the outline so the black border stays on top where the two masks
        // meet.
        Glyphs.draw(ctx, CURSOR_FILL, x, y, 0xFFFFFFFF);
        Glyphs.draw(ctx, OnboardingGlyphs.CURSOR, x, y, 0xFF000000);
    }

    /** Example content of {@link #miniature} — drawn scaled into a frame. */
    public interface Canvas {
        void draw(Gfx ctx, Look look);

        /** @deprecated migration shim — use the {@link Gfx} overload. */
        @Deprecated
        default void draw(GuiGraphicsExtractor ctx, Look look) {
            draw(ExtractorGfx.of(ctx), look);
        }
    }

    /**
     * Draws a canvas scaled into a frame over a vertical gradient backdrop,
     * with an outline around the frame.
     *
     * @param w target width
     * @param h target height; the sample of size {@code cw}×{@code ch}
     *        is scaled into the target uniformly and centered
     * @return the scale factor (e.g. to map sample coordinates onto the frame)
     */
    public static float miniature(Gfx ctx, int x, int y, int w, int h, int cw, int ch, Canvas canvas) {
        Look look = KitFrame.look();
        // Take the smaller ratio so the sample fits both ways. Example: w=200, h=100, cw=400,
        // ch=100 gives s=0.5, content 200×50 and oy=y+25.
        float s = Math.min(w / (float) cw, h / (float) ch);

        float ox = x + (w - cw * s) / 2f;
        float oy = y + (h - ch * s) / 2f;

        // backdrop gradient — cropped by the scissor so the content can't spill out
        ctx.enableScissor(x, y, x + w, y + h);
        // Six bands from integer division tile the frame without gaps, e.g. h=100 gives edges
        // 0,16,33,50,66,83,100. t=i/5 makes the first band exactly the top colour and the last
        // exactly the bottom colour.
        for (int i = 0; i < 6; i++) {
            ctx.fill(x, y + h * i / 6, x + w, y + h * (i + 1) / 6, mix(BACKDROP_TOP, BACKDROP_BOTTOM, i / 5f));
        }

        // The scissor is set in screen space before the transform, so it still clips the scaled
        // canvas. Push and pop must stay paired.
        ctx.pose().pushMatrix();
        ctx.pose().translate(ox, oy);
        ctx.pose().scale(s, s);
        canvas.draw(ExtractorGfx.unwrap(ctx), look);
        ctx.pose().popMatrix();
        ctx.disableScissor();

        // Drawn after disableScissor because the outline lies 1 px outside the clipped frame and
        // would otherwise be cut away.
        Draw.outline(ctx, x - 1, y - 1, w + 2, h + 2, 0xFF6E767E);
        return s;
    }

    /** The cursor's fill mask — computed from {@link OnboardingGlyphs#CURSOR}. */
    private static final String[] CURSOR_FILL = inside(OnboardingGlyphs.CURSOR);
    /** Gradient colours of the miniature backdrop, top and bottom. */
    private static final int BACKDROP_TOP = 0xFF7F9BBF;
    private static final int BACKDROP_BOTTOM = 0xFF4F607A;

    /**
     * This blends each channel linearly and truncates the result. Input alpha is ignored and the
     * result is always opaque. Example: red 0x7F and 0x4F at t=0.5 gives 127 − 48·0.5 = 103.
     * Callers here pass t only in 0..1.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t));
        int g = (int) (((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t));
        int bl = (int) (((a & 255) + ((b & 255) - (a & 255)) * t));
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** Turns an outline mask ('#' border, 'o' interior) into a fill mask where only the interior is '#'. */
    private static String[] inside(String[] mask) {
        String[] out = new String[mask.length];
        // The order of the replacements matters. '#' must become '.' before 'o' becomes '#';
        // swapped, the new '#' would be cleared too. Other characters pass through unchanged.
        for (int i = 0; i < mask.length; i++) out[i] = mask[i].replace('#', '.').replace('o', '#');
        return out;
    }

    /** @deprecated migration shim — use the {@link Gfx} overload. */
    @Deprecated
    public static int keycap(GuiGraphicsExtractor ctx, Font font, String label, int right, int bottom, boolean pressed) {
        return keycap(ExtractorGfx.of(ctx), font, label, right, bottom, pressed);
    }

    /** @deprecated migration shim — use the {@link Gfx} overload. */
    @Deprecated
    public static int keycap(GuiGraphicsExtractor ctx, Font font, KeyMapping key, int right, int bottom, boolean pressed) {
        return keycap(ExtractorGfx.of(ctx), font, key, right, bottom, pressed);
    }

    /** @deprecated migration shim — use the {@link Gfx} overload. */
    @Deprecated
    public static void mouse(GuiGraphicsExtractor ctx, int left, int bottom, OnboardingIcons.Icon icon) {
        mouse(ExtractorGfx.of(ctx), left, bottom, icon);
    }

    /** @deprecated migration shim — use the {@link Gfx} overload. */
    @Deprecated
    public static void pointer(GuiGraphicsExtractor ctx, int x, int y, boolean down) {
        pointer(ExtractorGfx.of(ctx), x, y, down);
    }

    /** @deprecated migration shim — use the {@link Gfx} overload. */
    @Deprecated
    public static float miniature(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int cw, int ch, Canvas canvas) {
        return miniature(ExtractorGfx.of(ctx), x, y, w, h, cw, ch, canvas);
    }
}
