// Stand-in for the game's pause screen: with its menu buttons, or only the paused title.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    /** Builds the menu (the stand-in has no buttons of its own); mods add theirs at its end. */
    @Override
    protected void init() {}
}
