/*
 * Adapts the game's text edit box so that subclasses override hooks taking Gfx, Click and KeyPress
 * wrappers instead of the game's graphics and event types. Each game-typed hook wraps its argument
 * with ExtractorGfx.of or ExtractorInput.of and calls the matching wrapper overload. That overload
 * unwraps the argument and hands it to the inherited behaviour. A subclass therefore overrides the
 * wrapper overload and calls super on it to keep the default handling.
 */
package com.telrario.common.ui;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Extractor-safe base class for classes that extend EditBox.
 *
 * <p />
 * The input and render hooks for EditBox are wrapped, so subclasses work on
 * {@code Gfx} and the {@code ExtractorInput} wrappers instead of the vanilla types.
 */
public abstract class GfxEditBox extends EditBox {
    
    /**
     * Handle to the inherited edit-box draw. It is resolved once, at class load, from this class's
     * lookup and the method name. The Gfx draw overload calls through it instead of making a
     * direct super call.
     */
    private static final MethodHandle VANILLA_DRAW = VanillaCalls.superDraw(
        MethodHandles.lookup(), EditBox.class, "extractWidgetRenderState");
    
    protected GfxEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }
    
    //
    // Render hooks.
    //

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This form and the one-argument form below are declared without @Override, so whichever
        // of the two signatures the superclass declares is the one overridden. Both end in the Gfx
        // overload.
        extractWidgetRenderState(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics) {
        // This form receives no pointer or frame values, so the mouse position and partial tick
        // are read from the graphics object through VanillaCalls before forwarding.
        extractWidgetRenderState(ExtractorGfx.of(graphics), VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics), VanillaCalls.partialTicks(graphics));
    }

    public void extractWidgetRenderState(Gfx graphics, int mouseX, int mouseY, float partialTick) {
        // Default draw: unwraps back to the game's graphics object and runs the inherited drawing.
        // A subclass that overrides this without calling super draws none of the box itself.
        VanillaCalls.callDraw(VANILLA_DRAW, this, ExtractorGfx.unwrap(graphics), mouseX, mouseY, partialTick);
    }

    //
    // Input hooks.
    //

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // Every input hook follows this pairing: the override wraps the event, and the wrapper
        // overload below unwraps it for super. With no subclass override, the inherited handler
        // still receives a game event.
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
        // The drag hook stays protected, matching the inherited onDrag. The deltas pass through as
        // given; only the event is wrapped.
        onDrag(ExtractorInput.of(input), dragX, dragY);
    }

    protected void onDrag(Click input, double dragX, double dragY) {
        super.onDrag(ExtractorInput.unwrap(input), dragX, dragY);
    }

}
