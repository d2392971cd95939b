package com.brivezo.api.editor;

/**
 * Observer hooks for editor events.
 *
 * <p>Every method defaults to a no-op, so listeners override only what they need.
 */
public interface EditorListener {
    /**
     * The editor opened.
     */
    default void onEnter() {
    }

    /**
     * The editor closed.
     */
    default void onExit() {
    }

    /**
     * The active tool changed.
     *
     * @param previous id of the tool that was active
     * @param active id of the tool that is now active
     */
    default void onToolChanged(String previous, String active) {
    }

    /**
     * The target blueprint changed.
     */
    default void onTargetChanged(int newBlueprintId) {
    }
}
