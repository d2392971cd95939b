/*
 * A 20×20 button that runs the reset callback when pressed and is enabled only while the supplied
 * check reports a change. On each draw it reads that check into active, paints the vanilla button
 * frame and centres an undo icon, which is dimmed while the button is inactive.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class ResetButton extends KitButton {
    private final BooleanSupplier changed;

    public ResetButton(int x, int y, BooleanSupplier changed, Runnable reset) {
        super(x, y, 20, 20, Component.translatable("controls.reset"), b -> reset.run());
        this.changed = changed;
        setTooltip(Tooltip.create(Component.translatable("telrario_common.kit.reset")));
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
        // This is re-read every frame, so the button greys out as soon as the supplied check turns
        // false, with no listener needed.
        active = changed.getAsBoolean();
        Vanilla.button(ctx, getX(), getY(), width, height, active, active && isHoveredOrFocused(), false);
        Icons.Icon icon = Icons.UNDO_BUTTON;
        int ix = getX() + (width - icon.w()) / 2;
        int iy = getY() + (height - icon.h()) / 2;
        if (active) {
            icon.draw(ctx, ix, iy);
        } else {
            // The inactive icon is drawn with a partly transparent white tint so it reads as
            // disabled.
            GuiSprites.blitTinted(ctx, icon.sprite(), ix, iy,
                    icon.w(), icon.h(), 0x66FFFFFF);
        }
    }
}
