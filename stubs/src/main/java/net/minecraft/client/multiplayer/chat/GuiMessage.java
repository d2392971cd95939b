// Stand-in for the game's chat message as shown: the text and the GUI tick it was added at; lines are its wrapped rows.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public record GuiMessage(int addedTime, Component content) {
    public record Line(int addedTime, FormattedCharSequence content, boolean endOfEntry) {}
}
