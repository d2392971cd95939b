package com.telrario.common.ui;

import com.telrario.common.compat.OpenScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Opening and reading the game's current screen. */
public final class Screens {
    private Screens() {}

    /** Opens the screen; {@code null} closes the one that is open. */
    public static void open(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /** The open screen, or null. */
    public static Screen current() {
        return OpenScreen.current(Minecraft.getInstance());
    }
}
