// Stand-in for the game's keyboard handler: holds the system clipboard's text (no real clipboard here) and hands the
// window's keys to the open screen, else to the key mappings bound to them, and typed characters to the open screen.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text == null ? "" : text; }

    /** A key pressed (action 1), repeated (2) or released (0) in the window: the open screen takes it, else the mappings on it. */
    public void keyPress(long window, int action, net.minecraft.client.input.KeyEvent event) {
        com.mojang.blaze3d.platform.InputConstants.Key key = com.mojang.blaze3d.platform.InputConstants.getKey(event);
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (action == 0) KeyMapping.set(key, false);
        if (screen != null) {
            if (action == 0) screen.keyReleased(event);
            else screen.keyPressed(event);
        } else if (action == 1 && event.isEscape()) {
            Minecraft.getInstance().pauseGame(false);
        } else if (action == 1) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
            // the chat keys open the chat screen (T empty, / with the slash typed)
            Options options = Minecraft.getInstance().options;
            if (options.keyChat.matches(event)) Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen(""));
            else if (options.keyCommand.matches(event)) Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.ChatScreen("/"));
        }
    }

    /** A character typed in the window: the open screen takes it. */
    public void charTyped(long window, net.minecraft.client.input.CharacterEvent event) {
        net.minecraft.client.gui.screens.Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) screen.charTyped(event);
    }
}
