// Stand-in for the game's world list: the start's one world, Play Selected World (joins it again), Back and Create New World.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.select"), b -> net.minecraft.client.main.MojangGame.play())
            .bounds(width / 2 - 154, height - 52, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
            .bounds(width / 2 + 4, height - 52, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), b -> minecraft.gui.setScreen(new CreateWorldScreen(this)))
            .bounds(width / 2 + 4, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }

    /** The world's name and folder. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Shows only the running server's world name; the game's screen lists every saved world,
        // with a search box and Edit, Delete and Re-Create buttons.
        graphics.text(font, net.minecraft.client.main.MojangGame.server.getWorldData().getLevelName(), width / 2 - 100, 40, -1);
    }
}
