// Stand-in for the game's chat click action: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    Action action();

    enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, COPY_TO_CLIPBOARD }

    record RunCommand(String command) implements ClickEvent {
        public Action action() { return Action.RUN_COMMAND; }
    }

    record SuggestCommand(String command) implements ClickEvent {
        public Action action() { return Action.SUGGEST_COMMAND; }
    }

    record OpenUrl(URI uri) implements ClickEvent {
        public Action action() { return Action.OPEN_URL; }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        public Action action() { return Action.COPY_TO_CLIPBOARD; }
    }
}
