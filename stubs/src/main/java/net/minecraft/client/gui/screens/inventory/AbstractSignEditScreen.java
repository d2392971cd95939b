// Stand-in for the game's sign edit screen: the lines of one sign side, read when it is made and edited in place.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSignEditScreen extends Screen {
    protected final String[] messages = new String[4];

    protected AbstractSignEditScreen(Component title) {
        super(title);
    }

    /** As the game's: the lines of the sign's front or back are read into the edit fields when the screen is made. */
    protected AbstractSignEditScreen(net.minecraft.world.level.block.entity.SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        this(Component.translatable("sign.edit"));
        net.minecraft.world.level.block.entity.SignText text = sign.getText(isFrontText);
        for (int i = 0; i < messages.length; i++) messages[i] = text.getMessage(i, filtered).getString();
    }

    /** Done closes the editor. */
    @Override
    protected void init() {
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(width / 2 - 100, height / 4 + 144, 200, 20).build());
    }

    /** The title, then the sign's four lines, one a row. */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        for (int i = 0; i < messages.length; i++) graphics.text(font, messages[i], width / 2, 60 + 10 * i, -1);
    }
}
