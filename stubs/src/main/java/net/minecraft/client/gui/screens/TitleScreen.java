// Stand-in for the game's title screen: Singleplayer (the world list), Multiplayer (the server list), Options and Quit.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        // Only these four buttons are built here; the game's title screen also has Realms,
        // language and accessibility buttons and draws its logo.
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> minecraft.gui.setScreen(new SelectWorldScreen(this)))
            .bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> minecraft.gui.setScreen(new JoinMultiplayerScreen(this)))
            .bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)))
            .bounds(width / 2 - 100, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
            .bounds(width / 2 + 2, y + 48, 98, 20).build());
    }

    /** The title screen stays until a button leaves it. */
    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
