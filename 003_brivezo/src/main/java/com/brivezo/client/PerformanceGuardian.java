package com.brivezo.client;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.telrario.common.world.CurrentWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * The FPS guard. It turns render detail down as the frame rate drops, and while the frame rate
 * stays low it hides the nearest visible build after every held 1.5s until FPS recovers. Each
 * hide sends a warning with a button to show the build again.
 */
public final class PerformanceGuardian {

    /** Frame rates at or below this are "low". */
    private static final int LOW_FPS = 15;
    /** Held low-FPS time per hide. */
    private static final long ESCALATE_MS = 1500L;
    /** Detail scale per tier. */
    private static final double[] TIER_SCALE = {1.0, 0.75, 0.55, 0.35};

    private static long lowSinceNano;
    private static int hiddenThisStreak;
    private static int detailTier;

    private PerformanceGuardian() {}

    /** The current FPS-pressure detail tier. */
    public static int detailTier() {
        return detailTier;
    }

    public static double detailScale() {
        // This indexes TIER_SCALE, so detailTier must stay within 0 to 3.
        return TIER_SCALE[detailTier];
    }

    public static void tick(Minecraft mc) {
        // With no world, or with the guard off, the tier falls back to full detail.
        if (mc.player == null || mc.level == null
                || !ConfigManager.get().autoUnloadOnLag)
        {
            lowSinceNano = 0L;
            detailTier = 0;
            return;
        }
        // The frame rate of an unfocused window says nothing about the build's cost.
        if (!mc.isWindowActive()) {
            // Clearing the streak keeps time spent unfocused from counting toward a hide.
            lowSinceNano = 0L;
            detailTier = 0;
            return;
        }
        updateTier(mc);
        if (!ConfigManager.get().hideBuildsOnLag) {
            // The detail tier still adapts while hiding is off; only the streak clock is cleared.
            lowSinceNano = 0L;
            return;
        }
        int fps = mc.getFps();
        // Any frame rate above LOW_FPS ends the streak. The next low reading starts a new one and
        // resets the hide count.
        if (fps > LOW_FPS) {
            lowSinceNano = 0L;
            return;
        }
        long now = System.nanoTime();
        if (lowSinceNano == 0L) {
            lowSinceNano = now;
            hiddenThisStreak = 0;
        }
        long heldMs = (now - lowSinceNano) / 1_000_000L;
        // For example, low FPS held for 3.2s gives 3200 / 1500 = 2 hides due. Anything under 1.5s
        // gives 0.
        int target = (int) (heldMs / ESCALATE_MS);
        // One hide per held 1.5s of low FPS — a single dip never hides anything.
        while (hiddenThisStreak < target && hideNearestVisible(mc)) {
            hiddenThisStreak++;
        }
    }

    /** Moves the detail tier by the current frame rate against the frame rate limit. */
    private static void updateTier(Minecraft mc) {
        detailTier = DetailTier.next(detailTier,
                mc.getFps(), mc.options.framerateLimit().get());
    }

    /** @return true if a build was hidden (so the streak continues toward the next hide) */
    private static boolean hideNearestVisible(Minecraft mc) {
        String dim = CurrentWorld.dimension();
        BlockPos playerPos = mc.player.blockPosition();
        LoadedSchematic nearest = null;
        // Nearest by squared distance to the placement origin.
        long nearestDist = Long.MAX_VALUE;
        for (LoadedSchematic s : SchematicManager.all()) {
            // A build with no dimension, or a player in an unknown dimension, matches any
            // dimension.
            if (s.isVisible()
                    && (s.dimension() == null || dim == null || s.dimension().equals(dim))) {
                long d = distSq(playerPos, s);
                if (d < nearestDist) {
                    nearestDist = d;
                    nearest = s;
                }
            }
        }
        if (nearest == null) {
            return false;
        }
        nearest.setVisible(false);
        LoadedSchematic hidden = nearest;
        BuildprintClient.VOICE.warn("buildprint.perf.hidden",
                        hidden.displayName(), mc.getFps())
                .button("buildprint.perf.show_again", "buildprint.perf.show_again.tip",
                        () -> hidden.setVisible(true))
                .send();
        return true;
    }

    private static long distSq(BlockPos p, LoadedSchematic s) {
        // The squares are taken in long, so distant coordinates cannot overflow int.
        long dx = p.getX() - s.placement().originX;
        long dy = p.getY() - s.placement().originY;
        long dz = p.getZ() - s.placement().originZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Clears the streak and the detail tier. */
    public static void reset() {
        lowSinceNano = 0L;
        hiddenThisStreak = 0;
        detailTier = 0;
    }
}
