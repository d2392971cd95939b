// Stand-in for the game's narration sink: what a widget tells the screen reader.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component text);

    default void add(NarratedElementType type, String text) { add(type, Component.literal(text)); }

    default NarrationElementOutput nest() { return this; }
}
