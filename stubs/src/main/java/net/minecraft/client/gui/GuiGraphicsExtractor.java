// Stand-in for the game's GUI draw list: text goes to the host's frame output; shapes and images are counted, not rasterized.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public int fills;
    public int blits;
    public int strata;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() { strata++; }

    /**
     * Only counts the call and draws nothing, and the same holds for fillGradient and the pipeline
     * fill; the game records a colored rectangle for drawing.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { fills++; }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { fills++; }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) { fills++; }

    /**
     * Passes the plain string and position to Host.text and ignores font, color and shadow, as do
     * all six text overloads; the game lays out the glyphs and queues them for drawing.
     */
    public void text(Font font, String text, int x, int y, int color) { Host.text(x, y, text); }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { Host.text(x, y, text); }

    public void text(Font font, Component text, int x, int y, int color) { Host.text(x, y, text.getString()); }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { Host.text(x, y, text.getString()); }

    /**
     * Only counts the call, as does every blit and blitSprite here; no texture is sampled or
     * drawn.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { blits++; }

    /** The sprites blitted (at their full size), in order. */
    public final java.util.List<Identifier> sprites = new java.util.ArrayList<>();

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        blits++;
        sprites.add(sprite);
    }

    public void text(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) { Host.text(x, y, net.minecraft.util.FormattedCharSequence.plain(text)); }

    public void text(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) { Host.text(x, y, net.minecraft.util.FormattedCharSequence.plain(text)); }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h, int color) { blits++; }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) { blits++; }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int texW, int texH, int u, int v, int x, int y, int w, int h, int color) { blits++; }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) { blits++; }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int srcW, int srcH, int texW, int texH) { blits++; }

    /** Clip areas in force, innermost last. */
    public final java.util.Deque<int[]> scissors = new java.util.ArrayDeque<>();

    /**
     * Pushes the rectangle as given, and nothing drawn here is clipped by it; the game intersects
     * it with the clip area already in force.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissors.push(new int[] {x0, y0, x1, y1}); }

    public void disableScissor() { scissors.poll(); }

    public boolean blurred;

    public void blurBeforeThisStratum() {
        blurred = true;
        guiRenderState.firstStratumAfterBlur = Math.min(guiRenderState.firstStratumAfterBlur, strata);
    }

    public final net.minecraft.client.renderer.state.gui.GuiRenderState guiRenderState = new net.minecraft.client.renderer.state.gui.GuiRenderState();

    public void submitPictureInPictureRenderState(net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState state) {
        guiRenderState.addPicturesInPictureState(state);
    }

    public com.mojang.blaze3d.platform.cursor.CursorType cursor = com.mojang.blaze3d.platform.cursor.CursorType.DEFAULT;

    public void requestCursor(com.mojang.blaze3d.platform.cursor.CursorType type) { cursor = type; }

    /** Items drawn this frame (each also counts as an image). */
    public final java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();

    public void item(net.minecraft.world.item.ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items.add(stack);
        blits++;
    }

    public void fakeItem(net.minecraft.world.item.ItemStack stack, int x, int y) { item(stack, x, y); }

    /** The stack's count (when above one) drawn at its corner. */
    public void itemDecorations(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {
        // Only the count is drawn; the game also draws the durability bar and the cooldown overlay
        // here.
        if (stack.getCount() > 1) text(font, String.valueOf(stack.getCount()), x + 17 - font.width(String.valueOf(stack.getCount())), y + 9, -1, true);
    }

    /**
     * Printed at once, so each call prints; the game keeps a single tooltip and draws it after the
     * rest of the frame.
     */
    public void setTooltipForNextFrame(Component text, int x, int y) { Host.text(x, y, "[tooltip] " + text.getString()); }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { setTooltipForNextFrame(text, x, y); }

    public void setTooltipForNextFrame(Font font, java.util.List<? extends net.minecraft.util.FormattedCharSequence> lines, int x, int y) {
        for (net.minecraft.util.FormattedCharSequence l : lines) Host.text(x, y, "[tooltip] " + net.minecraft.util.FormattedCharSequence.plain(l));
    }

    public void setComponentTooltipForNextFrame(Font font, java.util.List<Component> lines, int x, int y) {
        for (Component l : lines) setTooltipForNextFrame(l, x, y);
    }
}
