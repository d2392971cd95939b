/*
 * Adapts the game's slider so that subclasses draw through Gfx and take pointer and key events as
 * Click and KeyPress wrappers. Each game-typed hook wraps its argument and calls the matching
 * wrapper overload, which unwraps it and reaches the inherited behaviour. Drawing goes through a
 * method handle resolved at class load. To keep the default handling, a subclass overrides the
 * wrapper overload and calls super.
 */
package com.telrario.common.ui;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Extractor-safe base class for classes that extend AbstractSliderButton.
 *
 * <p />
 * The input and render hooks for AbstractSliderButton are wrapped, so subclasses work on<br />
 * {@code Gfx} and the {@code ExtractorInput} wrappers instead of the vanilla types.
 */
public abstract class GfxSlider extends AbstractSliderButton {
    
    /**
     * Handle to the inherited slider draw, resolved once from this class's lookup and the method
     * name. The Gfx draw overload calls through it instead of making a direct super call.
     */
    private static final MethodHandle VANILLA_DRAW = VanillaCalls.superDraw(
        MethodHandles.lookup(), AbstractSliderButton.class, "extractWidgetRenderState");

    protected GfxSlider(int x, int y, int width, int height, Component message, double initial) {
        super(x, y, width, height, message, initial);
    }
    
    //
    // Render hooks.
    //
    
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Declared without @Override, like the one-argument form below, so whichever signature the
        // superclass declares is the one overridden. Both lead to the Gfx overload.
        extractWidgetRenderState(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics) {
        // This form receives no pointer or frame values, so they are read from the graphics object
        // through VanillaCalls.
        extractWidgetRenderState(ExtractorGfx.of(graphics), VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics), VanillaCalls.partialTicks(graphics));
    }

    public void extractWidgetRenderState(Gfx graphics, int mouseX, int mouseY, float partialTick) {
        // Default draw: unwraps and runs the inherited slider drawing. A subclass that overrides
        // this without calling super draws none of the slider.
        VanillaCalls.callDraw(VANILLA_DRAW, this, ExtractorGfx.unwrap(graphics), mouseX, mouseY, partialTick);
    }

    //
    // Input hooks.
    //

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // Every input hook is paired this way: the override wraps the event, and the wrapper
        // overload below unwraps it and calls super.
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
        // Drag deltas pass through untouched; only the event is unwrapped.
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
        // Protected, matching the inherited onDrag. Subclasses override the Click form below.
        onDrag(ExtractorInput.of(input), dragX, dragY);
    }

    protected void onDrag(Click input, double dragX, double dragY) {
        super.onDrag(ExtractorInput.unwrap(input), dragX, dragY);
    }

}
