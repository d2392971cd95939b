package com.brivezo.client.source;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A place schematics come from, offered by the main menu. */
public interface SchematicSource {
    /** The name shown on the menu's button. */
    Component label();

    /** Lets the player pick a schematic from here; {@code parent} is the menu it was opened from. */
    void open(Screen parent);
}
