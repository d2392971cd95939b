package com.brivezo.api.editor;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A one-shot action in an editor group -- it runs once and does not stay active.
 */
public interface BuildprintAction {
    /**
     * A unique, stable id.
     */
    String id();

    /** The action's label. */
    Component name();

    /**
     * The button icon, or {@code null} for none (the default).
     */
    default Identifier sprite() {
        // Returning null leaves the action without a sprite icon.
        return null;
    }

    /**
     * An optional item icon; empty by default.
     */
    default ItemStack icon() {
        return ItemStack.EMPTY;
    }

    /**
     * Run the action.
     */
    void run(EditorState state);

    /** Whether the action is usable in the given state. */
    default boolean usable(EditorState state) {
        // Defaults to true, so the action stays usable in every state unless it overrides this.
        return true;
    }
}
