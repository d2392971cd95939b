// Stand-in for the game's chat hover action: what hovering a piece of chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    Action action();

    enum Action { SHOW_TEXT }

    record ShowText(Component value) implements HoverEvent {
        public Action action() { return Action.SHOW_TEXT; }
    }
}
