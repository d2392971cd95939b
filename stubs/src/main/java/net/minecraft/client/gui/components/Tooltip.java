// Stand-in for the game's widget tooltip: its text (shown when the widget is hovered).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) { return new Tooltip(message, message); }

    public static Tooltip create(Component message, Component narration) { return new Tooltip(message, narration == null ? message : narration); }

    public Component message() { return message; }

    public Component narration() { return narration; }
}
