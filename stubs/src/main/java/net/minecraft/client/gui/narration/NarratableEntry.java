// Stand-in for the game's narratable element.
package net.minecraft.client.gui.narration;

/**
 * Unlike the game, where narrationPriority is abstract, this stub defaults it to NONE.
 */
public interface NarratableEntry {
    enum NarrationPriority { NONE, HOVERED, FOCUSED }

    default NarrationPriority narrationPriority() { return NarrationPriority.NONE; }

    default void updateNarration(NarrationElementOutput output) {}

    default boolean isActive() { return true; }
}
