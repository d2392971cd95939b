// Stand-in for the game's chat input screen: the line typed into it is sent through the player's connection on Enter,
// a command (leading /) through its command path, else as a chat message.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    /** The line being typed. */
    private final StringBuilder input;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        input = new StringBuilder(initial);
    }

    /** Enter sends the line and closes the screen; Backspace takes a character back; Escape closes it. */
    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (event.key() == 257 || event.key() == 335) {
            handleChatInput(input.toString(), true);
            if (minecraft.gui.screen() == this) onClose();
            return true;
        }
        if (event.key() == 259 && !input.isEmpty()) {
            input.setLength(input.length() - 1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
        if (!event.isAllowedChatCharacter()) return false;
        input.appendCodePoint(event.codepoint());
        return true;
    }

    /** The input line at the bottom left, as the game draws it. */
    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, input + "_", 4, height - 12, -1);
    }

    /** Sends the typed line (blank lines are not sent). In the start the intermediary side's chat screen, open in
     *  the same window, sends it, so that it is sent once. */
    public void handleChatInput(String message, boolean addToHistory) {
        message = message.strip();
        if (message.isEmpty() || minecraft.player == null || minecraft.player.connection == null) return;
        if (net.minecraft.class_310.method_1551() != null && net.minecraft.class_310.method_1551().field_1755 instanceof net.minecraft.class_408) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }
}
