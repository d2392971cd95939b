// Stand-in for the game's button base: a click or Enter/Space on the focused button presses it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    /** Draws the button's face (a frame; the host keeps no pixels) and then its contents. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A flat gray set only by active; the game draws the button's sprite for its active,
        // hovered or focused state.
        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF6F6F6F : 0xFF2F2F2F);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected void extractDefaultLabel(GuiGraphicsExtractor graphics) {
        // Left-aligned white text; the game centers the label and scrolls it when too wide.
        graphics.text(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (getHeight() - 8) / 2, -1);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !event.isSelection()) return false;
        playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
        onPress(event);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
