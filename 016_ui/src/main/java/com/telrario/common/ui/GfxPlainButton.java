/*
 * Adapts the game's button so that subclasses handle presses, pointer and key events through the
 * Input, Click and KeyPress wrappers and draw through Gfx. Game-typed hooks wrap their argument
 * with ExtractorInput.of or ExtractorGfx.of and call the wrapper overload, and the input overloads
 * unwrap and defer to the inherited handler. Drawing works differently: the Gfx form of
 * extractContents is abstract, so every subclass must supply the button's contents.
 */
package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Extractor-safe base class for classes that extend Button.
 *
 * <p />
 * The input and render hooks for Button are wrapped, so subclasses work on
 * {@code Gfx} and the {@code ExtractorInput} wrappers instead of the vanilla types.
 * Subclasses draw their contents in {@link #extractContents(Gfx, int, int, float)}.
 */
public abstract class GfxPlainButton extends Button {

    protected GfxPlainButton(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message, onPress, createNarration);
    }
    
    //
    // Button handling.
    //
    
    @Override
    public void onPress(InputWithModifiers input) {
        // The press arrives as an input with modifiers. Wrapping it lets subclasses override
        // onPress(Input) and still reach the inherited press handling by calling super.
        onPress(ExtractorInput.of(input));
    }
    
    public void onPress(Input input) {
        // Overriding this without calling super replaces the inherited press handling entirely.
        super.onPress(ExtractorInput.unwrap(input));        
    }

    //
    // Content render hooks.
    //
    
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Neither game-typed extractContents carries @Override, so whichever signature the
        // superclass declares is the one overridden. Both route to the abstract Gfx form.
        extractContents(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics) {
        // This form carries no pointer or frame values, so the mouse position and partial tick are
        // read from the graphics object through VanillaCalls.
        extractContents(ExtractorGfx.of(graphics), VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics), VanillaCalls.partialTicks(graphics));
    }
    
    /**
     * Subclasses draw the button's contents here. The game-typed forms above reach it with the
     * mouse position and partial tick already resolved.
     */
    protected abstract void extractContents(Gfx graphics, int mouseX, int mouseY, float partialTick);

    //
    // Input integration.
    //

    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // The input hooks all follow one pattern: wrap the event, call the wrapper overload, and
        // that overload unwraps and calls super. Subclasses override the wrapper overloads, not
        // these.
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
        // This hook is protected like the inherited onDrag. Drag deltas are passed on unchanged;
        // only the event is wrapped.
        onDrag(ExtractorInput.of(input), dragX, dragY);
    }

    protected void onDrag(Click input, double dragX, double dragY) {
        super.onDrag(ExtractorInput.unwrap(input), dragX, dragY);
    }
}
