package com.brivezo.client.gui;

import com.telrario.common.ui.Icons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A small square button with the undo icon, used to revert a change.
 */
final class RevertButton {
    /**
     * The button size is fixed and independent of the sprite's own width and height.
     */
    static final Identifier SPRITE = Icons.UNDO.sprite();
    static final int SIZE = 20;

    private RevertButton() {
    }

    /** The button at ({@code x}, {@code y}), with the given tooltip and enabled state. */
    static Button create(int x, int y, Component tooltip, boolean active, Button.OnPress onPress) {
        // true makes the button show only the icon. The undo text remains its message, while the
        // tooltip carries the caller's own wording.
        SpriteIconButton b = SpriteIconButton.builder(
                        Component.translatable("buildprint.paste.undo"), onPress, true)
                .sprite(SPRITE, Icons.UNDO.w(), Icons.UNDO.h()).size(SIZE, SIZE).build();
        // The builder sets only the size, so the position is applied afterwards.
        b.setPosition(x, y);
        b.setTooltip(Tooltip.create(tooltip));
        b.active = active;
        return b;
    }
}
