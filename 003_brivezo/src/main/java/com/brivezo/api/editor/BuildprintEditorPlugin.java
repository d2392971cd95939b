package com.brivezo.api.editor;

/**
 * The contract for a BuildPrint editor plugin: one method that registers its contributions via
 * {@link BuildprintEditor}.
 */
public interface BuildprintEditorPlugin {
    /**
     * Register tools, actions, and listeners via {@link BuildprintEditor}.
     */
    void registerEditor();
}
