// Stand-in for the game's widget: a box with a message, active/visible flags, hover and focus, a tooltip, and
// click handling (a left click inside an active, visible widget runs onClick).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.main.Host;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    /**
     * Stored, but nothing in this stub reads it; the game fades the widget's drawing by it.
     */
    protected float alpha = 1f;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;   // by its bounds, active or not
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        // Printed in the same frame the widget is hovered, with no delay and no position, since
        // setTooltipDelay has an empty body here; the game waits out the delay and then draws the
        // tooltip near the cursor.
        if (isHovered && tooltip != null) Host.text("[tooltip] " + tooltip.message().getString());
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    @Override
    public void updateNarration(NarrationElementOutput output) { updateWidgetNarration(output); }

    protected MutableComponent createNarrationMessage() { return wrapDefaultNarrationMessage(getMessage()); }

    public static MutableComponent wrapDefaultNarrationMessage(Component message) {
        return Component.translatable("gui.narrate.button", message);
    }

    public void defaultButtonNarrationText(NarrationElementOutput output) {
        // Adds the bare message, unlike the game, which adds createNarrationMessage's wrapped text
        // and, while active, a usage hint.
        output.add(NarratedElementType.TITLE, message);
    }

    public static void playButtonClickSound(SoundManager sounds) {
        sounds.play("ui.button.click");
    }

    public void playDownSound(SoundManager sounds) { playButtonClickSound(sounds); }

    public int getX() { return x; }

    public int getY() { return y; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRectangle(int width, int height, int x, int y) {
        setSize(width, height);
        setPosition(x, y);
    }

    public int getRight() { return x + width; }

    public int getBottom() { return y + height; }

    @Override
    public ScreenRectangle getRectangle() { return new ScreenRectangle(x, y, width, height); }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public boolean isHovered() { return isHovered; }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    @Override
    public boolean isActive() { return visible && active; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltipDelay(java.time.Duration delay) {}

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return isActive() && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    protected boolean clicked(double mx, double my) { return isMouseOver(mx, my); }

    protected boolean isValidClickButton(int button) { return button == 0; }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public void onRelease(MouseButtonEvent event) {}

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {}

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isActive() || !isValidClickButton(event.button()) || !clicked(event.x(), event.y())) return false;
        playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isValidClickButton(event.button())) return false;
        onRelease(event);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (!isValidClickButton(event.button())) return false;
        onDrag(event, dragX, dragY);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) { return false; }
}
