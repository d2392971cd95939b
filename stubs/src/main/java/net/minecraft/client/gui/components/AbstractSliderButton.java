// Stand-in for the game's slider: a value in 0..1 set by clicking or dragging along the track, or by the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Plain fills take the place of the game's track and handle sprites.
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        int hx = getX() + (int) (value * (width - 8));
        graphics.fill(hx, getY(), hx + 8, getBottom(), 0xFFC6C6C6);
        graphics.text(net.minecraft.client.Minecraft.getInstance().font, getMessage(), getX() + 4, getY() + (getHeight() - 8) / 2, -1);
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    protected void setValue(double v) {
        double old = value;
        value = Math.clamp(v, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) { setValueFromMouse(event.x()); }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) { setValueFromMouse(event.x()); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Left and Right move the value whenever the key arrives; the game first needs Enter or
        // Space before the arrows change it.
        if (event.isLeft() || event.isRight()) {
            setValue(value + (event.isLeft() ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
