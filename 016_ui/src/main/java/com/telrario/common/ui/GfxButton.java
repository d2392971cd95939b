package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A vanilla {@link AbstractButton} drawn through {@link Gfx}. The vanilla callbacks wrap their
 * graphics and input events and hand them to overloads that take the {@link Gfx} and
 * {@link Input} types; those unwrap them again to reach the vanilla behaviour.
 */
public abstract class GfxButton extends AbstractButton {

    protected GfxButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /**
     * This is vanilla's press callback; the input is wrapped as its most specific Input type.
     */
    public void onPress(InputWithModifiers input) {
        onPress(ExtractorInput.of(input));
    }

    /** Called with the wrapped input when the button is pressed. */
    public abstract void onPress(Input input);

    /**
     * Wrapping is cheap when the same graphics comes back each frame, because ExtractorGfx keeps
     * the last wrapper.
     */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractContents(ExtractorGfx.of(graphics), mouseX, mouseY, delta);
    }

    /**
     * The variant without mouse position and delta: those are read through {@link VanillaCalls}.
     */
    protected void extractContents(GuiGraphicsExtractor graphics) {
        // Mouse position and partial ticks are read from the graphics, because this vanilla
        // variant doesn't pass them.
        extractContents(ExtractorGfx.of(graphics),
                VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics),
                VanillaCalls.partialTicks(graphics));
    }

    /** Draw the button through {@code gfx}. */
    protected abstract void extractContents(Gfx gfx, int mouseX, int mouseY, float delta);

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Each vanilla override wraps its event and calls the overload below, which unwraps it and
        // calls vanilla. Subclasses override the wrapped overload and reach vanilla behaviour
        // through super.
        return mouseClicked(ExtractorInput.of(event), doubleClick);
    }

    public boolean mouseClicked(Click event, boolean doubleClick) {
        // The event must be one made by ExtractorInput, or the unwrap cast fails; null passes
        // through as null.
        return super.mouseClicked(ExtractorInput.unwrap(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleased(ExtractorInput.of(event));
    }

    public boolean mouseReleased(Click event) {
        return super.mouseReleased(ExtractorInput.unwrap(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(ExtractorInput.of(event), dx, dy);
    }

    public boolean mouseDragged(Click event, double dx, double dy) {
        return super.mouseDragged(ExtractorInput.unwrap(event), dx, dy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(ExtractorInput.of(event));
    }

    public boolean keyPressed(KeyPress event) {
        return super.keyPressed(ExtractorInput.unwrap(event));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onClick(ExtractorInput.of(event), doubleClick);
    }

    public void onClick(Click event, boolean doubleClick) {
        super.onClick(ExtractorInput.unwrap(event), doubleClick);
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        onRelease(ExtractorInput.of(event));
    }

    public void onRelease(Click event) {
        super.onRelease(ExtractorInput.unwrap(event));
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        onDrag(ExtractorInput.of(event), dx, dy);
    }

    protected void onDrag(Click event, double dx, double dy) {
        super.onDrag(ExtractorInput.unwrap(event), dx, dy);
    }
}
