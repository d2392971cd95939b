// Stand-in for the game's chat box: the shown lines (newest first) and its size from the chat options.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int ticks;

    /** Adds a message at the current GUI tick, newest first. */
    public void addMessage(Component message) {
        trimmedMessages.addFirst(new GuiMessage.Line(ticks, message.getVisualOrderText(), true));
    }

    public void tick(int guiTicks) { ticks = guiTicks; }

    /** A line the client itself shows (not from the server): kept and printed. */
    public void addClientSystemMessage(Component message) {
        addMessage(message);
        net.minecraft.client.main.Host.chat(message.getString());
    }

    /** Whether the chat screen is open. */
    public boolean isChatFocused() {
        var s = Minecraft.getInstance().gui.screen();
        return s != null && s.getClass().getSimpleName().equals("ChatScreen");
    }

    public int getLinesPerPage() { return getHeight() / 9; }

    public int getHeight() { return (int) (180 * Minecraft.getInstance().options.chatScale().get()); }

    /** Chat width in pixels for a width option in 0..1. */
    public static int getWidth(double option) { return (int) Math.floor(option * 280.0 + 40.0); }

    public List<FormattedCharSequence> shown() {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (GuiMessage.Line l : trimmedMessages) out.add(l.content());
        return out;
    }
}
