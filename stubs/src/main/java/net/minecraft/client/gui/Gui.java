// Stand-in for the game's in-game GUI: the open screen, the toasts and the title; each host frame draws them.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ToastManager toasts = new ToastManager();
    private Screen screen;
    private Component title;
    private Component subtitle;

    public Gui() {
        Host.FRAME.add(this::frame);
        Host.CLIENT_TICK.add(this::tick);
    }

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        Minecraft.getInstance().mouseHandler.mouseGrabbed = next == null;
        if (next != null) {
            var w = Minecraft.getInstance().getWindow();
            next.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
        Host.chat("[screen] " + (next == null ? "closed" : next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\""));
    }

    public ToastManager toastManager() { return toasts; }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();
    private int guiTicks;
    public int titleTime;

    public net.minecraft.client.gui.components.ChatComponent getChat() { return chat; }

    public int getGuiTicks() { return guiTicks; }

    /** Counts GUI ticks (the host's client tick calls it). */
    public void tick() {
        chat.tick(++guiTicks);
        if (screen != null) screen.tick();
    }

    public boolean isHidden() { return Minecraft.getInstance().options.hideGui; }

    public void setTitle(Component title) { this.title = title; }

    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }

    public void resetTitleTimes() {}

    public void clearTitles() {
        title = null;
        subtitle = null;
    }

    private void frame() {
        var w = Minecraft.getInstance().getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        if (title != null) Host.text("[title] " + title.getString() + (subtitle == null ? "" : " / " + subtitle.getString()));
        if (screen != null) {
            // its texts are clicked on this side alone
            Host.drawing = Host.GAMES.stream().filter(net.minecraft.client.main.MojangGame.class::isInstance).findFirst().orElse(null);
            try {
                screen.extractRenderState(g, 0, 0, 0f);
            } finally {
                Host.drawing = null;
            }
        }
        toasts.extractRenderState(g);
    }
}
