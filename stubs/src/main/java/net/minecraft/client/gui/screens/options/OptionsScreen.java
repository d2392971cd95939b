// Stand-in for the game's options screen: its language, controls and resource packs entries and Done.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        int y = height / 6;
        // Language and resource packs open a bare sub-screen with only Done, and no other option
        // buttons are built; the game opens its language list and pack selection screens and shows
        // many more options.
        addRenderableWidget(Button.builder(Component.translatable("options.language"),
            b -> minecraft.gui.setScreen(new OptionsSubScreen(this, options, Component.translatable("options.language.title"))))
            .bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.controls"), b -> minecraft.gui.setScreen(new KeyBindsScreen(this, options)))
            .bounds(width / 2 + 5, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.resourcepack"),
            b -> minecraft.gui.setScreen(new OptionsSubScreen(this, options, Component.translatable("resourcePack.title"))))
            .bounds(width / 2 - 155, y + 24, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
