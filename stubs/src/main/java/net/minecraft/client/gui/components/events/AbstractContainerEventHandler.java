// Stand-in for the game's input container base: holds the focused and dragged state.
package net.minecraft.client.gui.components.events;

/**
 * Keeps the focused child and drag flag; switching focus unfocuses the old child first.
 */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    @Override
    public boolean isDragging() { return dragging; }

    @Override
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override
    public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(GuiEventListener next) {
        if (focused == next) return;
        if (focused != null) focused.setFocused(false);
        if (next != null) next.setFocused(true);
        focused = next;
    }
}
