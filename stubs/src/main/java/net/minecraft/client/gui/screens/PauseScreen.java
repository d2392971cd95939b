// Stand-in for the game's pause screen: with its menu buttons (back to the game, options, save and quit to title), or
// only the paused title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    /** Builds the menu; mods add theirs at its end. */
    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.gui.setScreen(null))
            .bounds(width / 2 - 102, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options)))
            .bounds(width / 2 - 102, y + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(minecraft.getCurrentServer() == null ? "menu.returnToMenu" : "menu.disconnect"), b -> {
            net.minecraft.client.main.MojangGame.leave();
            minecraft.gui.setScreen(new TitleScreen());
        }).bounds(width / 2 - 102, y + 48, 204, 20).build());
    }
}
