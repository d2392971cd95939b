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
        // with no world loaded (in the running game), a screen closed shows the title screen, as the game does
        if (next == null && Minecraft.getInstance().level == null && net.minecraft.client.main.MojangGame.server != null) {
            next = new net.minecraft.client.gui.screens.TitleScreen();
        }
        if (screen != null) screen.removed();
        screen = next;
        Minecraft.getInstance().mouseHandler.grab(next == null);
        if (next != null) {
            var w = Minecraft.getInstance().getWindow();
            next.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
        Host.chat("[screen] " + (next == null ? "closed" : next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\""));
    }

    public ToastManager toastManager() { return toasts; }

    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();
    private int guiTicks;
    /** Ticks the title is still shown: its fade-in, stay and fade-out times, counted down each GUI tick. */
    public int titleTime;
    private int titleFadeInTime = 10, titleStayTime = 70, titleFadeOutTime = 20;

    public net.minecraft.client.gui.components.ChatComponent getChat() { return chat; }

    public int getGuiTicks() { return guiTicks; }

    /** Counts GUI ticks (the host's client tick calls it). */
    public void tick() {
        chat.tick(++guiTicks);
        if (titleTime > 0 && --titleTime == 0) clearTitles();
        if (screen != null) screen.tick();
    }

    public boolean isHidden() { return Minecraft.getInstance().options.hideGui; }

    public void setTitle(Component title) {
        this.title = title;
        titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
    }

    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }

    /** The game's default title times: half a second in, three and a half seconds shown, a second out. */
    public void resetTitleTimes() {
        titleFadeInTime = 10;
        titleStayTime = 70;
        titleFadeOutTime = 20;
    }

    public void clearTitles() {
        title = null;
        subtitle = null;
        titleTime = 0;
    }

    private void frame() {
        var w = Minecraft.getInstance().getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        if (title != null) Host.text("[title] " + title.getString() + (subtitle == null ? "" : " / " + subtitle.getString()));
        if (screen != null) {
            // its texts are clicked on this side alone
            Host.drawing = Host.GAMES.stream().filter(net.minecraft.client.main.MojangGame.class::isInstance).findFirst().orElse(null);
            try {
                var mouse = Minecraft.getInstance().mouseHandler;
                screen.extractRenderState(g, (int) mouse.guiX(), (int) mouse.guiY(), 0f);
                // then NeoForge's after-render event of the screen, which mods draw over it with
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Post(screen, g, (int) mouse.guiX(), (int) mouse.guiY()));
            } finally {
                Host.drawing = null;
            }
        }
        toasts.extractRenderState(g);
        preparePicturesInPicture(g.guiRenderState);
    }

    /** The picture-in-picture renderers registered at the start, each made once, as the game's GUI renderer makes them. */
    private static final java.util.Map<Class<?>, net.minecraft.client.gui.render.pip.PictureInPictureRenderer<?>> PIP_RENDERERS = new java.util.HashMap<>();

    /** As the game's GUI renderer does each frame: every picture-in-picture state submitted is prepared by the renderer
     *  registered for its class (RegisterPictureInPictureRenderersEvent). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void preparePicturesInPicture(net.minecraft.client.renderer.state.gui.GuiRenderState state) {
        for (var pip : state.picturesInPicture) {
            net.minecraft.client.gui.render.pip.PictureInPictureRenderer renderer = PIP_RENDERERS.computeIfAbsent(pip.getClass(), c -> {
                var factory = net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent.RENDERERS.get(c);
                return factory == null ? null : (net.minecraft.client.gui.render.pip.PictureInPictureRenderer<?>) factory.get();
            });
            if (renderer != null) renderer.prepare(pip, new net.minecraft.client.renderer.SubmitNodeStorage());
        }
    }
}
