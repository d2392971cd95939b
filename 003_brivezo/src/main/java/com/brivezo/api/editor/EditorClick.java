package com.brivezo.api.editor;

import com.brivezo.client.edit.EditorRaycaster;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The click handed to {@link BuildprintTool#onMouseButton}: the button, modifiers, the click's ray and the editor
 * state.
 */
public record EditorClick(
        /** The mouse button: {@link #LEFT}, {@link #RIGHT} or {@link #MIDDLE}. */
        int button,
        /** Whether this is the press (true) or the release. */
        boolean press,
        boolean shift,
        boolean ctrl,
        boolean alt,
        /** The ray the click was cast along. */
        EditorRay ray,
        /** The editor state at the click. */
        EditorState state) {
    /** Button id for {@link #button}. */
    public static final int LEFT = 0;
    /** Button id for {@link #button}. */
    public static final int RIGHT = 1;
    /** Button id for {@link #button}. */
    public static final int MIDDLE = 2;

    /**
     * The block the click's ray hits within 256 blocks.
     */
    public BlockPos pickBlock(boolean skipCover) {
        // Reach is fixed at 256 blocks along the ray stored with the click, not a fresh crosshair
        // ray. skipCover is passed through unchanged.
        return EditorRaycaster.pickBlock(Minecraft.getInstance(), ray.internal(), 256.0, skipCover);
    }
}
