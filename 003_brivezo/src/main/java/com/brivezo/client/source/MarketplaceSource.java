package com.brivezo.client.source;

import com.brivezo.client.gui.BuildprintScreen;
import com.telrario.common.ui.Screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Schematics from the marketplace: opens the main menu on its marketplace pane. */
public class MarketplaceSource implements SchematicSource {

    @Override
    public Component label() {
        return Component.translatable("buildprint.source.marketplace");
    }

    @Override
    public void open(Screen parent) {
        Screens.open(BuildprintScreen.marketplace(parent, null));
    }
}
