/*
 * Adapts a GuiGraphicsExtractor to the Gfx interface, forwarding most calls unchanged to the
 * wrapped graphics. Colours for fills, gradients and text first pass through Fade, which scales
 * only their alpha while a global opacity below 1 is set. Text whose faded alpha falls under
 * Fade's threshold is not drawn. Scissor rectangles are tested against the screen after the
 * current pose is applied, and empty or off-screen ones become a tiny clip far off screen. The
 * inner PoseImpl holds no matrix of its own and reaches the wrapped graphics' pose stack on every
 * call.
 */
package com.telrario.common.ui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * The {@link Gfx} over a {@link GuiGraphicsExtractor}. The last wrapper is cached, so wrapping the
 * same graphics again is just a comparison.
 */
public final class ExtractorGfx implements Gfx {

    /**
     * One shared slot: wrapping a different graphics object replaces it, so at most one wrapper is
     * cached at a time.
     */
    private static ExtractorGfx last;

    private final GuiGraphicsExtractor g;
    /**
     * Made once per wrapper; it works on whatever stack g.pose() returns at the moment of each
     * call.
     */
    private final PoseImpl pose = new PoseImpl();

    private ExtractorGfx(GuiGraphicsExtractor g) {
        this.g = g;
    }

    /** The wrapper for this graphics: the cached one while it wraps the same object, a fresh one otherwise. */
    public static Gfx of(GuiGraphicsExtractor g) {
        // A null graphics gives a null wrapper, and unwrap maps null back to null.
        if (g == null) {
            return null;
        }
        ExtractorGfx cached = last;
        // Compared by identity, so an equal but distinct graphics object still gets a fresh
        // wrapper and evicts the cached one.
        if (cached != null && cached.g == g) {
            return cached;
        }
        return last = new ExtractorGfx(g);
    }

    public static GuiGraphicsExtractor unwrap(Gfx gfx) {
        // The cast means only wrappers made by of can be unwrapped; any other Gfx implementation
        // throws ClassCastException here.
        return gfx == null ? null : ((ExtractorGfx) gfx).g;
    }

    @Override
    public int guiWidth() {
        return g.guiWidth();
    }

    @Override
    public int guiHeight() {
        return g.guiHeight();
    }

    @Override
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        // At opacity 1 the colour passes unchanged; at 0.5, 0xFF202020 becomes alpha round(255 *
        // 0.5) = 128, so 0x80202020 is drawn.
        g.fill(x1, y1, x2, y2, Fade.apply(argb));
    }

    @Override
    public void fillGradient(int x1, int y1, int x2, int y2, int topArgb, int bottomArgb) {
        // Fade scales alpha and alpha alone, so the tint's ramp survives it untouched.
        g.fillGradient(x1, y1, x2, y2, Fade.apply(topArgb), Fade.apply(bottomArgb));
    }

    @Override
    public void enableScissor(int x1, int y1, int x2, int y2) {
        // Only clip to the rectangle if it is non-empty and on screen once the pose is applied.
        var scissor = x2 > x1 && y2 > y1
                ? new ScreenRectangle(x1, y1, x2 - x1, y2 - y1).transformAxisAligned(g.pose())
                : null;
        // The test uses the transformed rectangle, while the call below is given the untransformed
        // coordinates. For example, x1 = x2 = 10 is empty and yields no rectangle. A 0..100 square
        // under a -500 translation lands at -500..-400, whose right edge is not past 0, so it
        // counts as off screen.
        boolean visible = scissor != null
                && scissor.width() > 0 && scissor.height() > 0
                && scissor.left() < g.guiWidth() && scissor.top() < g.guiHeight()
                && scissor.right() > 0 && scissor.bottom() > 0;
        if (visible) {
            g.enableScissor(x1, y1, x2, y2);
        } else {
            // Clip to a pixel far off screen, so nothing inside gets drawn.
            g.enableScissor(-100000, -100000, -99999, -99999);
        }
    }

    @Override
    public void disableScissor() {
        g.disableScissor();
    }

    @Override
    public void nextStratum() {
        g.nextStratum();
    }

    @Override
    public void blurBeforeThisStratum() {
        g.blurBeforeThisStratum();
    }

    @Override
    public Pose pose() {
        return pose;
    }

    @Override
    public void requestCursor(Cursor cursor) {
        g.requestCursor(cursorType(cursor));
    }

    /**
     * The switch expression must cover every Cursor constant, so adding a constant needs a case
     * here; a null cursor throws NullPointerException.
     */
    private static CursorType cursorType(Cursor cursor) {
        return switch (cursor) {
            case ARROW -> CursorTypes.ARROW;
            case IBEAM -> CursorTypes.IBEAM;
            case CROSSHAIR -> CursorTypes.CROSSHAIR;
            case POINTING_HAND -> CursorTypes.POINTING_HAND;
            case RESIZE_NS -> CursorTypes.RESIZE_NS;
            case RESIZE_EW -> CursorTypes.RESIZE_EW;
            case RESIZE_ALL -> CursorTypes.RESIZE_ALL;
            case NOT_ALLOWED -> CursorTypes.NOT_ALLOWED;
        };
    }

    // Text too faint once faded is skipped rather than drawn.

    @Override
    public void text(Font font, String text, int x, int y, int argb) {
        // Faded alpha must reach 4. At opacity 0.01, white 0xFFFFFFFF fades to round(2.55) = 3 and
        // is skipped; at 0.02 it fades to 5 and is drawn.
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb));
        }
    }

    @Override
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb), shadow);
        }
    }

    @Override
    public void text(Font font, Component text, int x, int y, int argb) {
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb));
        }
    }

    @Override
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb), shadow);
        }
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb));
        }
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if (Fade.showsText(argb)) {
            g.text(font, text, x, y, Fade.apply(argb), shadow);
        }
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        // Items, their decorations and the tooltips below skip Fade, so the global opacity does
        // not touch them.
        g.item(stack, x, y);
    }

    @Override
    public void fakeItem(ItemStack stack, int x, int y) {
        g.fakeItem(stack, x, y);
    }

    @Override
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        g.itemDecorations(font, stack, x, y);
    }

    @Override
    public void setTooltipForNextFrame(Component text, int x, int y) {
        g.setTooltipForNextFrame(text, x, y);
    }

    @Override
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        g.setTooltipForNextFrame(font, text, x, y);
    }

    @Override
    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        g.setTooltipForNextFrame(font, lines, x, y);
    }

    @Override
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        g.setComponentTooltipForNextFrame(font, lines, x, y);
    }

    /**
     * Each transform method returns this so calls can be chained, as in
     * pose().pushMatrix().translate(x, y).
     */
    private final class PoseImpl implements Pose {

        private Matrix3x2fStack m() {
            return ExtractorGfx.this.g.pose();
        }

        @Override
        public Pose pushMatrix() {
            // Pushes and pops act on the graphics' own stack, so every push made here needs a
            // matching pop.
            m().pushMatrix();
            return this;
        }

        @Override
        public Pose popMatrix() {
            m().popMatrix();
            return this;
        }

        @Override
        public Pose translate(float x, float y) {
            m().translate(x, y);
            return this;
        }

        @Override
        public Pose scale(float x, float y) {
            m().scale(x, y);
            return this;
        }

        @Override
        public Pose rotate(float radians) {
            m().rotate(radians);
            return this;
        }

        @Override
        public Vector2f transformPosition(float x, float y, Vector2f dest) {
            // JOML writes the transformed point into dest and returns that same vector.
            return m().transformPosition(x, y, dest);
        }
    }
}
