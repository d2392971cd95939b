/*
 * Each tick, while layer climbing is enabled in the config and the focused build has a Y slice,
 * reads the status of the slab on screen from the cached diff and passes it to one shared
 * LayerClimb watcher. Once the watcher says the level has settled done, it finds the next level
 * above that is neither done nor empty, moves the slice there, saves the placements, and announces
 * the move with a sound. With no such level it only announces that the top is reached. The watcher
 * resets whenever the focused build changes or climbing stops applying.
 */
package com.brivezo.client.render;

import com.brivezo.client.BuildprintClient;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.persistence.PlacementPersistence;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Moves the Y slice of the focused build up by itself once the visible level is finished.
 *
 * <p>The decision is in {@link LayerClimb}.
 */
public final class LayerClimber {

    private LayerClimber() {}

    private static final LayerClimb CLIMB = new LayerClimb();
    /** Id of the build being watched, or -1. */
    private static int watchedId = -1;

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null || !ConfigManager.get().layerClimb) {
            forget();
            return;
        }
        LoadedSchematic l = ViewSettings.focused();
        // Only Y slices climb.
        if (l == null || !l.sliceEnabled() || l.sliceAxis() != SliceAxis.Y) {
            forget();
            return;
        }
        // A new build restarts the watch, so work seen on one build can't count toward another's
        // finish.
        if (l.id() != watchedId) {
            CLIMB.reset();
            watchedId = l.id();
        }

        SchematicDiff diff = DiffCache.get(l);
        int level = l.sliceLevel(), thickness = l.sliceThickness();
        // Climbing needs work seen first and then ten straight done reads; a level that reads done
        // from the start never climbs.
        if (!CLIMB.look(SliceAxis.Y.ordinal(), level, thickness, status(diff, level, thickness))) return;

        // The level on screen is built.
        int done = l.visibleSliceHi() + 1;
        // Steps by the thickness: level 4, thickness 2, extent 10 checks levels 6 and 8.
        int next = LayerClimb.next(level, thickness, l.sliceExtent(), lv -> status(diff, lv, thickness));
        // The level stays put, and since look cleared the seen work, this message repeats only
        // after new work appears.
        if (next < 0) {
            BuildprintClient.VOICE.bar(Component.translatable("buildprint.slice.climb.top",
                    l.displayName(), done));
            return;
        }
        l.setSliceLevel(next);
        PlacementPersistence.saveCurrent();
        // Shown one-based, as a range when the slice spans several levels.
        int lo = l.visibleSliceLo() + 1, hi = l.visibleSliceHi() + 1;
        String range = hi > lo ? lo + "\u2013" + hi : Integer.toString(lo);
        BuildprintClient.VOICE.bar(Component.translatable(
                "buildprint.slice.climb", l.displayName(), done, range));
        // A small sound so the player notices the slice moved.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.35f));
    }

    private static LayerClimb.Status status(SchematicDiff diff, int level, int thickness) {
        MaterialList m = diff.buildMaterialList(SliceAxis.Y, level, level + thickness);
        return LayerClimb.of(m.requiredTotal(), m.missing(), m.wrongBlock(),
                m.wrongState(), m.unknown());
    }

    private static void forget() {
        // Resets only once after a watch ends, not on every idle tick.
        if (watchedId == -1) return;
        CLIMB.reset();
        watchedId = -1;
    }

}
