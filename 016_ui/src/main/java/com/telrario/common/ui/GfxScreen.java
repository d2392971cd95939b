/*
 * Adapts the game's screen so that subclasses draw through Gfx and take pointer and key events as
 * Click and KeyPress wrappers. Game-typed hooks wrap their argument and call the wrapper overload,
 * which unwraps it and reaches the inherited behaviour; for drawing, it does so through method
 * handles resolved at class load. Background drawing first calls DebugUnderScreens.draw. The
 * dropNextChar field is shared by keyPressed and charTyped: when the chat key focuses the search
 * field, the character produced by that same press is swallowed.
 */
package com.telrario.common.ui;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * <p>
 * Extractor-safe base class for classes that extend Screen.<br />
 * The input and render hooks are wrapped, so subclasses work on {@code Gfx}<br />
 * and the {@code ExtractorInput} wrappers instead of the vanilla types.
 * </p>
 */
public abstract class GfxScreen extends Screen {
    
    /**
     * Handles to the inherited screen draw and background draw. Each is resolved once, at class
     * load, from this class's lookup and is used by the Gfx overloads in place of a direct super
     * call.
     */
    private static final MethodHandle VANILLA_DRAW = VanillaCalls.superDraw(
        MethodHandles.lookup(), Screen.class, "extractRenderState");
    
    private static final MethodHandle VANILLA_BACKGROUND = VanillaCalls.superDraw(
        MethodHandles.lookup(), Screen.class, "extractBackground");

    protected GfxScreen(Component title) {
        super(title);
    }
    
    //
    // Render hooks.
    //

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Neither game-typed form has @Override, so whichever signature Screen declares is the one
        // overridden. Both lead to the Gfx overload.
        extractRenderState(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    public void extractRenderState(GuiGraphicsExtractor g) {
        extractRenderState(ExtractorGfx.of(g), VanillaCalls.mouseX(g), VanillaCalls.mouseY(g), VanillaCalls.partialTicks(g));
    }

    public void extractRenderState(Gfx graphics, int mouseX, int mouseY, float partialTick) {  
        // Default: unwraps and runs the inherited screen drawing. A subclass that overrides this
        // without calling super loses it.
        VanillaCalls.callDraw(VANILLA_DRAW, this, ExtractorGfx.unwrap(graphics), mouseX, mouseY, partialTick);
    };

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The debug pass runs here, before the Gfx overload is called. It therefore still happens
        // when a subclass overrides the Gfx background form without calling super.
        DebugUnderScreens.draw(this, graphics);
        extractBackground(ExtractorGfx.of(graphics), mouseX, mouseY, partialTick);
    }

    public void extractBackground(GuiGraphicsExtractor graphics) {
        DebugUnderScreens.draw(this, graphics);
        extractBackground(ExtractorGfx.of(graphics), VanillaCalls.mouseX(graphics), VanillaCalls.mouseY(graphics), VanillaCalls.partialTicks(graphics));
    }

    public void extractBackground(Gfx graphics, int mouseX, int mouseY, float partialTick) {  
        VanillaCalls.callDraw(VANILLA_BACKGROUND, this, ExtractorGfx.unwrap(graphics), mouseX, mouseY, partialTick);
    };
        
    @Override
    public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        extractTransparentBackground(ExtractorGfx.of(graphics));
    }

    public void extractTransparentBackground(Gfx graphics) {
        // Unlike the draw hooks, this one is declared with @Override and reaches the inherited
        // method through a plain super call.
        super.extractTransparentBackground(ExtractorGfx.unwrap(graphics));
    }

    //
    // Mouse integration.
    //
    
    @Override
    public boolean mouseClicked(MouseButtonEvent input, boolean doubled) {
        // Mouse hooks wrap the event and call the Click overload, which unwraps it for the
        // inherited handler.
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

    //
    // Key integration. The chat key focuses the edit box returned by searchField();
    // override it to choose which edit box that is.
    //
 
    /** Edit box focused by the chat key; defaults to {@code SearchKey.find(this)}. */
    protected EditBox searchField() {
        return SearchKey.find(this);
    }

    // Editbox handling.
    private boolean dropNextChar;
    
    @Override
    public boolean keyPressed(KeyEvent input) {
        // Cleared on every key press. A flag whose character never arrived therefore cannot
        // swallow a character from a later key.
        dropNextChar = false;
        // Only the chat key is intercepted, and only when SearchKey.focus reports success.
        // minecraft is checked for null before its options are read.
        if (minecraft != null && minecraft.options.keyChat.matches(input)
                && SearchKey.focus(this, searchField())) {
            dropNextChar = true; // eat the matching charTyped
            // Returning true consumes the press, so neither the KeyPress overload nor the
            // inherited key handling sees it. Example: with chat bound to T, pressing T focuses
            // the box, and the 't' character event that follows is dropped instead of typed into
            // it.
            return true;
        }
        // Every key that was not consumed above goes through the KeyPress overload.
        return keyPressed(ExtractorInput.of(input));
    } 

    @Override
    public boolean charTyped(CharacterEvent input) {
        // Drops exactly one character after a successful focus, then clears the flag so the next
        // character is typed normally.
        if (dropNextChar) {
            dropNextChar = false;
            return true;
        }
        // Characters are not wrapped; a subclass overriding charTyped receives the game's
        // CharacterEvent.
        return super.charTyped(input);
    }

    // Raw key handling.
 
    public boolean keyPressed(KeyPress input) {
        // Reached only for presses that the chat-key check did not consume.
        return super.keyPressed(ExtractorInput.unwrap(input));
    }
}
