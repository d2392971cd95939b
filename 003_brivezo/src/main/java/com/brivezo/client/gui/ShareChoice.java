/*
 * A button drawn as a fixed-height card with a plate, an icon, a label line and a description
 * line. The chosen state is read from a supplier on every draw, so the card follows whatever state
 * the supplier reports and keeps none of its own. Pressing runs the given action.
 */
package com.brivezo.client.gui;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A sharing choice drawn as a card: an icon, the name, and what the choice
 * does, with the chosen one standing out.
 */
final class ShareChoice extends GfxButton {

    /** The one size a choice card uses, fixed rather than measured from its text. */
    static final int HEIGHT = 34;

    private final Icons.Icon icon;
    private final Component sub;
    /**
     * Polled each frame rather than stored, so the highlight follows outside changes without the
     * card being told.
     */
    private final BooleanSupplier chosen;
    private final Runnable action;

    ShareChoice(int x, int y, int width, Icons.Icon icon, Component label, Component sub,
                BooleanSupplier chosen, Runnable action) {
        super(x, y, width, HEIGHT, label);
        this.icon = icon;
        this.sub = sub;
        this.chosen = chosen;
        this.action = action;
    }

    @Override
    public void onPress(Input input) {
        action.run();
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        Look look = KitFrame.look();
        boolean on = chosen.getAsBoolean();
        // A disabled card never counts as hovered or focused.
        boolean hot = active && isHoveredOrFocused();
        KitFrame.plate(ctx, look, getX(), getY(), width, height, hot, on);
        icon.draw(ctx, getX() + 8, getY() + (height - icon.h()) / 2);
        boolean house = KitFrame.house(look);
        // The light text treatment only applies under the house look, and only when the card is
        // hovered or chosen.
        boolean lit = (hot || on) && house;
        int fg = active ? KitFrame.plateText(look, hot, on) : KitFrame.dim(look);
        int subColor = lit ? 0xFFE0E0E0 : KitFrame.dim(look);
        // Text drops its shadow only under the house look while the card is neither hovered nor
        // chosen.
        boolean shadow = !house || lit;
        // Text starts 30 in, past the icon drawn at 8, and is trimmed to the width less 36,
        // leaving 6 at the right edge.
        int tx = getX() + 30;
        int tw = width - 36;
        // The label sits at 7 and the description at 19 inside the 34-high card.
        ctx.text(font, Text.trim(font, getMessage().getString(), tw), tx, getY() + 7, fg, shadow);
        ctx.text(font, Text.trim(font, sub.getString(), tw), tx, getY() + 19, subColor, shadow);
        // A disabled card gets a translucent wash over everything, dark under the house look and
        // light otherwise.
        if (!active) {
            ctx.fill(getX(), getY(), getX() + width, getY() + height,
                    house ? 0x60202020 : 0x60C6C6C6);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

}
