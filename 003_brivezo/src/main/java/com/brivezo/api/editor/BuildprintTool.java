package com.brivezo.api.editor;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A tool the editor can run.
 */
public interface BuildprintTool {
    /**
     * A unique, stable id.
     */
    String id();

    /**
     * The tool's label.
     */
    Component name();

    /**
     * The tool icon, or {@code null} for none (the default).
     */
    default Identifier sprite() {
        return null;
    }

    /**
     * An optional item icon; empty by default.
     */
    default ItemStack icon() {
        return ItemStack.EMPTY;
    }

    /**
     * The hint line for left-click while this tool is active.
     */
    Component leftHint();

    /**
     * The hint line for right-click, or {@code null} for the default hint.
     */
    default Component rightHint() {
        // Null selects the editor's default right-click hint.
        return null;
    }

    /**
     * Whether the tool can be used in the given state.
     */
    default boolean usable(EditorState state) {
        // Defaults to true, so the tool is usable in every state unless it overrides this.
        return true;
    }

    /**
     * A mouse click. Return whether the click was consumed; false by default.
     */
    default boolean onMouseButton(EditorClick click) {
        // Returning false leaves the click unconsumed. Override and return true to claim it.
        return false;
    }

    /**
     * The tool's gizmos, drawn through the {@link GizmoDraw} builder.
     */
    default void renderGizmos(GizmoDraw draw, EditorState state) {
    }

    /**
     * The tool was just selected.
     */
    default void onSelected(EditorState state) {
    }

    /**
     * The tool was just deselected.
     */
    default void onDeselected() {
    }
}
