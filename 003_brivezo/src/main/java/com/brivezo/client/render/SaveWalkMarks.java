package com.brivezo.client.render;

import com.brivezo.client.save.SaveWalk;
import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldLines;
import com.telrario.common.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The walk's world marks: a thin curtain along each edge the walk reports,
 * or, when there are no edges, a vertical beam at the nearest pending
 * chunk.
 */
public final class SaveWalkMarks {

    private static final String OWNER = "buildprint_save_walk";
    private static final int RGB = 0x00FFB020;
    private static final int LINE = 0x90FFB020;
    /** Faint enough that the terrain keeps first place. */
    private static final int FILL = 0x1CFFB020;
    private static final int BEAM = 0x70FFB020;
    /**
     * The curtain spans from 3 blocks below to 4 blocks above the camera height, so it follows the
     * player vertically.
     */
    private static final double BELOW = 3.0;
    private static final double ABOVE = 4.0;
    /**
     * Half the curtain thickness, added on both sides of the edge line.
     */
    private static final double THICK = 0.03;
    /** Half-length of the beam, in blocks. */
    private static final int BEAM_REACH = 160;

    private SaveWalkMarks() {}

    public static void register() {
        // Hidden whenever marks are muted.
        WorldRender.mute(OWNER, OverlayMute::marksMuted);
        WorldBoxes.provider(OWNER, SaveWalkMarks::boxes);
    }

    private static List<WorldBoxes.Box> boxes() {
        SaveWalk walk = SaveWalk.current();
        if (walk == null || Minecraft.getInstance().player == null) {
            // The beam is a line, not a box, so it must be cleared here or it would stay after the
            // walk ends.
            WorldLines.clear(OWNER);
            return List.of();
        }
        Vec3 camPos = WorldRender.camera().position();
        List<int[]> edges = walk.edges();
        List<WorldBoxes.Box> out = new ArrayList<>(edges.size());
        // The edge entries are chunk coordinates, shifted by 4 into block coordinates; for
        // example, chunk 3 becomes block 48.
        for (int[] e : edges) {
            // One curtain per edge, given in chunk coordinates, spanning
            // from below to above the camera.
            AABB curtain = new AABB(
                    (e[0] << 4) - THICK, camPos.y - BELOW,
                    (e[1] << 4) - THICK,
                    (e[2] << 4) + THICK, camPos.y + ABOVE,
                    (e[3] << 4) + THICK);
            out.add(new WorldBoxes.Box(curtain, LINE, 1.5F, FILL, true));
        }
        Long nearest = walk.nearest();
        if (edges.isEmpty() && nearest != null) {
            // Decoded the same way as in the HUD: x from the high half, z from the low half, then
            // +8 for the chunk centre.
            double x = ((int) (nearest >> 32) << 4) + 8;
            double z = ((int) (long) nearest << 4) + 8;
            WorldLines.set(OWNER, "beam",
                    List.of(new Vec3(x, camPos.y - BEAM_REACH, z),
                            new Vec3(x, camPos.y + BEAM_REACH, z)),
                    false, BEAM, 3F, true);
        } else {
            // While edges are shown, or when no chunk is pending, the beam is removed.
            WorldLines.clear(OWNER);
        }
        return out;
    }
}
