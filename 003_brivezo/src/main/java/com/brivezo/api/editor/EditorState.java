package com.brivezo.api.editor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The editor state a tool or listener sees.
 *
 * <p>A region is a corner pair ({@code BlockPos[2]} of min then max).
 */
public record EditorState(
        /** The selection's regions, in corner pairs. */
        List<BlockPos[]> regions,
        /** The active region's index. */
        int activeRegion,
        /** The target blueprint; negative when there is none. */
        int targetBlueprint,
        /** The render camera. */
        Vec3 camera) {
    /**
     * Whether any region is selected.
     */
    public boolean hasRegion() {
        // True when at least one corner pair is present. It says nothing about activeRegion.
        return !regions.isEmpty();
    }

    /**
     * Whether a target blueprint is set.
     */
    public boolean hasBlueprint() {
        // Any negative id counts as no target, not just -1.
        return targetBlueprint >= 0;
    }
}
