package com.brivezo.client.render;

import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.persistence.PlacementPersistence;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Client-wide view settings: which schematic the view currently means, and the actions on its
 * show filter, visibility and slice state. Among schematics containing the player, the one with
 * the smallest volume wins, so a nested schematic binds before the larger one around it.
 *
 * <p>Containment is bounding-box based, so on hollow builds the empty space inside the walls
 * counts as inside too.
 */
public final class ViewSettings {
    private ViewSettings() {}

    // Last schematic the view was bound to. Survives containing() going null, so focus stays on it
    // instead of jumping to the nearest one.
    private static volatile int stickyId = -1;

    /** Remembers an explicit choice so later actions start from it. */
    public static void setFocused(int id) { stickyId = id; }

    /** While the player is inside a visible schematic, it becomes the remembered focus. */
    public static void tick() {
        LoadedSchematic inside = containing();
        // Leaving every schematic keeps the last one, so focus does not jump when the player steps
        // outside.
        if (inside != null) stickyId = inside.id();
    }

    /**
     * The schematic the view currently means: the smallest visible one containing the player;
     * otherwise the remembered focus while it is still visible; otherwise the nearest visible one.
     */
    public static LoadedSchematic focused() {
        LoadedSchematic inside = containing();
        if (inside != null) return inside;
        // A hidden or removed sticky schematic falls through without clearing stickyId, so it
        // regains focus once it is visible again.
        LoadedSchematic sticky = byIdVisible(stickyId);
        if (sticky != null) return sticky;
        // No usable remembered focus: fall back to the nearest visible schematic by eye-to-bounds
        // distance.
        return nearestVisible();
    }

    /** Schematic with the given id, only while it exists and is visible. */
    private static LoadedSchematic byIdVisible(int id) {
        if (id < 0) return null;
        LoadedSchematic s = SchematicManager.get(id);
        return s != null && s.isVisible() ? s : null;
    }

    /** The smallest VISIBLE schematic containing the player; a hidden one is neither a target nor
     *  a blocker. */
    public static LoadedSchematic containing() { return containing(LoadedSchematic::isVisible); }

    /** Same, but for any present schematic, shown or hidden, so a hidden one can be shown again. */
    public static LoadedSchematic containingShownOrHidden() {
        return containing(LoadedSchematic::isPresent);
    }

    /** Smallest qualifying schematic containing the player's block in the current dimension. Ties
     *  (same volume) resolve by iteration order. */
    private static LoadedSchematic containing(Predicate<LoadedSchematic> qualifies) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        var dim = mc.level.dimension().identifier().toString();
        BlockPos playerPos = mc.player.blockPosition();
        LoadedSchematic best = null;
        long bestVol = Long.MAX_VALUE;
        for (LoadedSchematic s : SchematicManager.all()) {
            if (!qualifies.test(s)) continue;
            String sd = s.dimension();
            // A schematic with no dimension matches every dimension.
            if (sd != null && !sd.equals(dim)) continue;
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(s);
            // Margin 1: with minX 10, a player at x 9 is inside and one at x 8 is not.
            if (!contains(b, playerPos, 1)) continue;
            long vol = computeVolume(b);
            // Strict < keeps the first of equal volumes.
            if (vol < bestVol) { bestVol = vol; best = s; }
        }
        return best;
    }

    /** Nearest VISIBLE schematic in the current dimension by eye-to-bounds distance, for the
     *  fallback in {@link #focused()}. Ties resolve by iteration order. */
    private static LoadedSchematic nearestVisible() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        var dim = mc.level.dimension().identifier().toString();
        Vec3 eye = mc.player.getEyePosition();
        LoadedSchematic best = null;
        double bestD2 = Double.MAX_VALUE;
        for (LoadedSchematic s : SchematicManager.all()) {
            if (!s.isVisible()) continue;
            String sd = s.dimension();
            if (sd != null && !sd.equals(dim)) continue;
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(s);
            double d2 = computeDistSq(eye, b);
            if (d2 < bestD2) { bestD2 = d2; best = s; }
        }
        return best;
    }

    /** Bounds check with a margin, so standing just at the edge still counts. */
    private static boolean contains(DiffScanner.WorldBounds b, BlockPos pos, int margin) {
        return pos.getX() >= b.minX() - margin && pos.getX() <= b.maxX() + margin
            && pos.getY() >= b.minY() - margin && pos.getY() <= b.maxY() + margin
            && pos.getZ() >= b.minZ() - margin && pos.getZ() <= b.maxZ() + margin;
    }

    /** Volume = (maxX-minX+1)(maxY-minY+1)(maxZ-minZ+1); for the smallest-first ordering. */
    private static long computeVolume(DiffScanner.WorldBounds b) {
        // The cast makes the whole product long. A 4000x384x4000 box has volume 6,144,000,000,
        // which would overflow int.
        return (long) (b.maxX() - b.minX() + 1)
            * (b.maxY() - b.minY() + 1)
            * (b.maxZ() - b.minZ() + 1);
    }

    /** Squared distance from eye to the closest point of the bounds box (0 when inside). */
    private static double computeDistSq(Vec3 eye, DiffScanner.WorldBounds b) {
        // Block bounds are inclusive, so the box's far face is at max+1. With minX 10 and maxX 12
        // the box spans 10.0..13.0, and an eye at 14.5 gives a gap of 1.5.
        double dx = axisGap(eye.x, b.minX(), b.maxX() + 1);
        double dy = axisGap(eye.y, b.minY(), b.maxY() + 1);
        double dz = axisGap(eye.z, b.minZ(), b.maxZ() + 1);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisGap(double v, double lo, double hi) {
        return v < lo ? lo - v : v > hi ? v - hi : 0;
    }

    /** Advances the focused schematic's show filter one step and announces the new filter. */
    public static void cycleShowFilter() {
        LoadedSchematic s = focused();
        if (s == null) return;
        s.cycleShowFilter();
        Minecraft mc = Minecraft.getInstance();
        // The filter has already changed by this point; with no player, only the announcement is
        // skipped.
        if (mc.player == null) return;
        BuildprintClient.VOICE.bar(Component.translatable(
            "buildprint.show." + s.showFilter().name().toLowerCase(),
            s.displayName()));
    }

    /** Master visibility: hides everything while anything is shown, shows everything when all is
     *  hidden. */
    public static void toggleAll() {
        boolean hide = !com.brivezo.schematic.LoadedSchematic.allHidden();
        com.brivezo.schematic.LoadedSchematic.setAllHidden(hide);
        BuildprintClient.VOICE.bar(Component.translatable(hide
            ? "buildprint.visibility.all_hidden" : "buildprint.visibility.all_shown"));
    }

    /**
     * Toggles the visibility of the smallest schematic containing the player, shown or hidden, so a
     * hidden one can be shown again from inside it. Announces when the player is not inside any.
     */
    public static void toggleContaining() {
        LoadedSchematic inside = containingShownOrHidden();
        if (inside == null) {
            BuildprintClient.VOICE.bar(Component.translatable("buildprint.visibility.not_inside"));
            return;
        }
        // Toggles the user's own visibility for this schematic, which is separate from the master
        // switch checked below.
        boolean show = !inside.isShownByUser();
        inside.setVisible(show);
        PlacementPersistence.saveCurrent(); // visibility is saved with the placement
        String key;
        if (!show) key = "buildprint.visibility.one_hidden";
        else if (com.brivezo.schematic.LoadedSchematic.allHidden()) {
            key = "buildprint.visibility.one_shown_all_hidden";
        } else key = "buildprint.visibility.one_shown";
        BuildprintClient.VOICE.bar(Component.translatable(key, inside.displayName()));
    }

    /** Toggles slicing on the focused schematic and announces the new state. */
    public static void toggleLayers() {
        LoadedSchematic s = focused();
        if (s == null) return;
        s.toggleSlice();
        PlacementPersistence.saveCurrent();
        notifyState(s);
    }

    public static boolean layersOn() {
        LoadedSchematic s = focused();
        return s != null && s.sliceEnabled();
    }

    /** Moves the focused schematic's slice level by {@code delta} and announces the new state. */
    public static void moveLevel(int delta) {
        LoadedSchematic s = focused();
        if (s == null) return;
        s.moveSliceLevel(delta);
        notifyState(s);
    }

    private static void notifyState(LoadedSchematic s) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var name = s.displayName();
        // Slice on: announce the visible layer range, 1-based, as "lo–hi" or a single number.
        Component msg;
        if (s.sliceEnabled()) {
            // Slice indices are 0-based and the announcement is 1-based.
            int lo = s.visibleSliceLo() + 1;
            int hi = s.visibleSliceHi() + 1;
            // For example, lo 3 and hi 5 give "3–5", and lo 3 and hi 3 give "3".
            String range = hi > lo ? lo + "\u2013" + hi : Integer.toString(lo);
            msg = Component.translatable("buildprint.slice.on", name, range, "layer");
        } else {
            msg = Component.translatable("buildprint.slice.off", name);
        }
        BuildprintClient.VOICE.bar(msg);
    }
}
