// Stand-in for the game's system toast: a title and a message, shown for its id's display time; a second one with
// the same id replaces the text of the one still showing.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class SystemToast implements Toast {
    public static class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }

    private final SystemToastId id;
    private Component title;
    private Component message;
    private long lastChanged = -1;
    private long visibleTime;
    private boolean changed;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        SystemToast t = manager.getToast(SystemToast.class, id);
        if (t == null) add(manager, id, title, message);
        else t.reset(title, message);
    }

    public void reset(Component title, Component message) {
        this.title = title;
        this.message = message;
        this.changed = true;
    }

    public Component title() { return title; }

    public Component message() { return message; }

    @Override
    public Object getToken() { return id; }

    @Override
    public Visibility getWantedVisibility() {
        // Compares against the id's display time alone, without the game's notification-time
        // setting that scales it.
        return visibleTime - lastChanged < id.displayTime ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void update(ToastManager manager, long visibleTime) {
        if (changed || lastChanged < 0) {
            lastChanged = visibleTime;
            changed = false;
        }
        this.visibleTime = visibleTime;
    }

    /**
     * Prints the title and message as one line through the host instead of drawing the toast,
     * unlike the game.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleTime) {
        net.minecraft.client.main.Host.text("[toast] " + title.getString() + ": " + (message == null ? "" : message.getString()));
    }
}
