// Stand-in for what the local player may do in chat (send messages, run commands).
package net.minecraft.client.player;

public record ChatAbilities(boolean canSendMessages, boolean canSendCommands) {
    public static final ChatAbilities ALL = new ChatAbilities(true, true);
}
