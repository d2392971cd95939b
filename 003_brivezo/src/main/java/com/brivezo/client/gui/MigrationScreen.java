/*
 * Dialog that offers a one-time import through MigrationManager and shows how many items are
 * available. Either button marks the prompt as shown and then reopens the parent. Import runs on
 * the click, and the number imported goes into a success message.
 */
package com.brivezo.client.gui;

import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.migration.MigrationManager;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MigrationScreen extends KitDialog {

    private int available;

    public MigrationScreen(Screen parent) {
        super(Component.translatable("buildprint.migrate.title"), parent);
    }

    @Override
    protected void init() {
        // Recounted on every init, before super.init builds the body text that reads it.
        available = MigrationManager.countAvailable();
        super.init();
    }

    @Override
    protected List<Component> body() {
        return List.of(Component.translatable("buildprint.migrate.body", available));
    }

    @Override
    protected boolean stackButtons() {
        return true;
    }

    @Override
    protected List<KitButton> buttons() {
        return List.of(
                button(Component.translatable("buildprint.migrate.import"), () -> {
                    // Runs the import before marking the prompt, and the count it returns goes
                    // into the success message.
                    int imported = MigrationManager.runImport();
                    MigrationManager.markPromptShown();
                    BuildprintClient.VOICE.success("buildprint.migrate.done", imported).send();
                    Screens.open(parent);
                }),
                button(Component.translatable("buildprint.migrate.later"), () -> {
                    // Later also marks the prompt as shown, so both choices record it the same
                    // way.
                    MigrationManager.markPromptShown();
                    Screens.open(parent);
                }));
    }
}
