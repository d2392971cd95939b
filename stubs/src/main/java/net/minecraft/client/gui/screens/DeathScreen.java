// Stand-in for the game's death screen: the cause of death, Respawn (asks the server to respawn the player) and Title
// Screen (save and quit); Esc does not close it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.respawn"), b -> {
            b.active = false;
            minecraft.player.respawn();
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), b -> {
            net.minecraft.client.main.MojangGame.leave();
            minecraft.gui.setScreen(new TitleScreen());
        }).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (causeOfDeath != null) graphics.text(font, causeOfDeath.getString(), width / 2, 85, -1);
    }
}
