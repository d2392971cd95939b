// Stand-in for the game's key binds screen: lists each key mapping with its key; Esc goes back.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() { Minecraft.getInstance().gui.setScreen(lastScreen); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Plain text rows here; the game's screen shows a scrollable list for rebinding keys, with
        // Reset All and Done.
        int y = 40;
        for (KeyMapping k : options.keyMappings) {
            graphics.text(font, Component.translatable(k.getName()).getString() + ": " + k.getTranslatedKeyMessage().getString(), 20, y, -1);
            y += 12;
        }
    }
}
