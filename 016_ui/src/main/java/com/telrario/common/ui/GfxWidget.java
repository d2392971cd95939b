/*
 * Adapts the game's base widget so that subclasses draw through Gfx and take pointer and key
 * events as Click and KeyPress wrappers. Game-typed hooks wrap their argument and call the wrapper
 * overload. Input overloads unwrap and defer to the inherited handler. The Gfx draw form is
 * abstract, so each subclass supplies all of the widget's drawing.
 */
package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Extractor-safe base class for classes that extend AbstractWidget.
 *
 * <p />
 * The input and render hooks for AbstractWidget are wrapped, so subclasses work on
 * {@code Gfx} and the {@code ExtractorInput} wrappers instead of the vanilla types.
 */
public abstract class GfxWidget extends AbstractWidget {

    protected GfxWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    //
    // Render hooks.
    //

    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Neither game-typed form has @Override, so whichever signature the superclass declares is
        // the one overridden. Both route to the abstract Gfx form.
        extractWidgetRenderState(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics) {
        // This form carries no pointer or frame values, so the mouse position and partial tick are
        // read from the graphics object through VanillaCalls.
        extractWidgetRenderState(ExtractorGfx.of(graphics), VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics), VanillaCalls.partialTicks(graphics));
    }
    
    /**
     * Subclasses draw the whole widget here. No inherited drawing is reached on this path.
     */
    protected abstract void extractWidgetRenderState(Gfx graphics, int mouseX, int mouseY, float partialTick);

    //
    // Input hooks.
    //

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // The input hooks all follow one pattern: wrap, call the wrapper overload, and that
        // overload unwraps and calls super. Subclasses override the wrapper overloads.
        return mouseClicked(ExtractorInput.of(input), doubled);
    }

    public boolean mouseClicked(Click input, boolean doubled) {
        return super.mouseClicked(ExtractorInput.unwrap(input), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent input) {
        return mouseReleased(ExtractorInput.of(input));
    }

    public boolean mouseReleased(Click input) {
        return super.mouseReleased(ExtractorInput.unwrap(input));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent input, double dragX, double dragY) {
        return mouseDragged(ExtractorInput.of(input), dragX, dragY);
    }

    public boolean mouseDragged(Click input, double dragX, double dragY) {
        return super.mouseDragged(ExtractorInput.unwrap(input), dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return keyPressed(ExtractorInput.of(input));
    }

    public boolean keyPressed(KeyPress input) {
        return super.keyPressed(ExtractorInput.unwrap(input));
    }

    @Override
    public void onClick(MouseButtonEvent input, boolean doubled) {
        // Like the other hooks, the click wraps here and is unwrapped again in the Click overload
        // before reaching super.
        onClick(ExtractorInput.of(input), doubled);
    }

    public void onClick(Click input, boolean doubled) {
        super.onClick(ExtractorInput.unwrap(input), doubled);
    }

    @Override
    public void onRelease(MouseButtonEvent input) {
        onRelease(ExtractorInput.of(input));
    }

    public void onRelease(Click input) {
        super.onRelease(ExtractorInput.unwrap(input));
    }

    @Override
    protected void onDrag(MouseButtonEvent input, double dragX, double dragY) {
        // Protected, matching the inherited onDrag. Drag deltas are passed on unchanged.
        onDrag(ExtractorInput.of(input), dragX, dragY);
    }

    protected void onDrag(Click input, double dragX, double dragY) {
        super.onDrag(ExtractorInput.unwrap(input), dragX, dragY);
    }
}
