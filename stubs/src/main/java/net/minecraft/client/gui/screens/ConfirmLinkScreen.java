// Stand-in for the game's link confirmation: a screen naming the link with Open and Cancel; Open hands the link to
// the host (printed, never opened) and both go back to the parent screen.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final URI uri;

    public ConfirmLinkScreen(Screen parent, URI uri) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.parent = parent;
        this.uri = uri;
    }

    /** Opens the confirmation for the link over the parent screen. */
    public static void confirmLinkNow(Screen parent, URI uri) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(parent, uri));
    }

    public URI uri() { return uri; }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("chat.link.open"), b -> {
            Host.chat("[link] open " + uri);
            Minecraft.getInstance().gui.setScreen(parent);
        }).bounds(width / 2 - 155, height / 2 + 20, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose()).bounds(width / 2 + 5, height / 2 + 20, 150, 20).build());
    }

    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.text(font, uri.toString(), width / 2, height / 2, -1);
    }
}
