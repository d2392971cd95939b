package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.save.SaveWalk;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.capture.CaptureRegion;
import com.brivezo.schematic.capture.SelectionCapture;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Edit the region selections the player is working with -- the same boxes the editor drives.
 *
 * <p>A region is {@code {minX, minY, minZ, maxX, maxY, maxZ}} (inclusive corners).
 */
public final class BuildprintSelection {
    /**
     * Holds only static entry points and is never instantiated.
     */
    private BuildprintSelection() {}

    /**
     * Whether a save walk is still running on the client.
     */
    public static boolean isSavePending() {
        return SaveWalk.current() != null;
    }

    /**
     * Progress of a running save walk as {@code {remaining, total}}.
     *
     * <p>Empty when no walk is running.
     */
    public static int[] savePendingProgress() {
        // Both counts come from the same walk instance. The array has length 2 while a walk runs
        // and 0 otherwise.
        SaveWalk walk = SaveWalk.current();
        return walk == null ? new int[0] : new int[] {walk.left(), walk.total()};
    }

    /**
     * The chunks a running save walk still has, as flat pairs of each chunk key's high and low ints.
     *
     * <p>Empty when no walk is running.
     */
    public static int[] savePendingChunks() {
        SaveWalk walk = SaveWalk.current();
        if (walk == null) return new int[0];
        List<Long> chunks = walk.chunks();
        // Each chunk key gives two ints, so the result length is always even.
        int[] out = new int[chunks.size() * 2];
        int i = 0;
        for (long key : chunks) {
            // The arithmetic shift followed by the cast keeps bits 32 to 63. Rebuild a key as
            // ((long) high << 32) | (low & 0xFFFFFFFFL). Example: key 0x0000000500000003 gives {5,
            // 3}.
            out[i++] = (int) (key >> 32);   // high int
            out[i++] = (int) key;           // low int
        }
        return out;
    }

    /**
     * Force the running save walk to write the rest; {@code false} when none is running, otherwise the walk's
     * own result.
     */
    public static boolean savePendingNow() {
        // The walk is read once, so the null check and the call act on the same instance.
        SaveWalk walk = SaveWalk.current();
        if (walk == null) return false;
        return walk.saveNow();
    }

    /**
     * Abort the running save walk without writing it (no-op and {@code false} when none is running).
     */
    public static boolean dropPendingSave() {
        SaveWalk walk = SaveWalk.current();
        if (walk == null) return false;
        walk.drop();
        return true;
    }

    /**
     * Both a client level and a player must exist. Every mutating method here returns its failure
     * value otherwise.
     */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && mc.player != null;
    }

    /**
     * The active selection's regions.
     *
     * @return six ints per region, in selection order
     */
    public static int[] regions() {
        List<RegionSelection> regions = EditorMode.selection().regions();
        // Each region takes six ints: min x, y, z then max x, y, z, matching the class layout.
        int[] out = new int[regions.size() * 6];
        for (int i = 0; i < regions.size(); i++) {
            BlockPos min = regions.get(i).min();
            BlockPos max = regions.get(i).max();
            out[i * 6] = min.getX();
            out[i * 6 + 1] = min.getY();
            out[i * 6 + 2] = min.getZ();
            out[i * 6 + 3] = max.getX();
            out[i * 6 + 4] = max.getY();
            out[i * 6 + 5] = max.getZ();
        }
        return out;
    }

    /**
     * The active region's index, or {@code -1} when the selection is empty.
     *
     * @return the active index, or {@code -1} when empty
     */
    public static int activeRegion() {
        SelectionSet set = EditorMode.selection();
        // activeIndex is only consulted when the selection has at least one region.
        return set.isEmpty() ? -1 : set.activeIndex();
    }

    /**
     * {@code add}: add one region to the active selection.
     *
     * <p>Returns the last index of the selection after adding, or {@code -1} when the box is malformed or nothing is
     * loaded.
     */
    public static int add(int[] box) {
        // Any length other than six rejects the whole call. Corners are used in the order given,
        // with no swapping here.
        if (!isAvailable() || box == null || box.length != 6) return -1;
        SelectionSet set = EditorMode.selection();
        set.add(new RegionSelection(new BlockPos(box[0], box[1], box[2]), new BlockPos(box[3], box[4], box[5])));
        return set.size() - 1;
    }

    /**
     * {@code remove}: delete the region at {@code index}.
     *
     * <p>Returns {@code false} when nothing is loaded or the editor refuses the delete.
     */
    public static boolean remove(int index) {
        // Short-circuits, so the editor is never asked while no world is loaded.
        return isAvailable() && EditorController.deleteRegion(index);
    }

    /**
     * {@code clear}: drop every region in the active selection. No-op when nothing is loaded.
     */
    public static void clear() {
        if (isAvailable()) EditorController.clearSelection();
    }

    /**
     * Capture the active selection off the loaded world.
     *
     * <p>Hands {@code done} an array map plus the region's {@code origin}, a {@code complete} flag, the
     * {@code missingChunks} and the {@code unseenContainers}; {@code null} when the capture failed.
     *
     * <p>Returns {@code false} when nothing can be captured (no grant, no world, no regions, invalid owner or no
     * callback), in which case {@code done} never fires. A selection whose bounds span more than 64 Mi cells
     * returns {@code true} and fires {@code done} once with {@code null}.
     */
    public static boolean capture(String owner, Consumer<Map<String, Object>> done) {
        return capture(owner, EditorMode.selection(), done);
    }

    /**
     * Capture supplied boxes directly, without changing the player's selection.
     *
     * <p>Invalid boxes return {@code false}.
     */
    public static boolean captureBoxes(String owner, int[] boxes, Consumer<Map<String, Object>> done) {
        // A null decode rejects the whole array. The temporary SelectionSet never touches the
        // player's selection.
        List<int[]> decoded = BlueprintMaps.boxes(boxes);
        if (decoded == null) return false;
        SelectionSet selection = new SelectionSet();
        for (int[] box : decoded) {
            selection.add(new RegionSelection(
                    new BlockPos(box[0], box[1], box[2]),
                    new BlockPos(box[3], box[4], box[5])));
        }
        return capture(owner, selection, done);
    }

    private static boolean capture(String owner, SelectionSet selection, Consumer<Map<String, Object>> done) {
        // Cheap argument and world checks run first. An empty selection returns false without
        // firing done.
        if (!BuildprintBlueprints.validOwner(owner) || done == null || !isAvailable() || selection.isEmpty()) return false;
        // Gate before walking any chunk.
        if (!PolicyRules.allows(PolicyFeature.CREATE_SCHEMATICS)) return false;
        // Bound the read by the cells the union of the regions can touch (64 Mi).
        if (unionCells(selection) > 67108864L) {
            // The limit is 2^26 cells, inclusive. A 512 x 256 x 512 bounding box is exactly
            // 67108864 and still captures, but one more column on any axis exceeds it. The
            // callback fires synchronously here, before capture returns.
            deliver(owner, done, null);
            return true;
        }
        // done receives null when the loader yields no capture or toMap rejects it; otherwise it
        // receives the flattened map.
        SchematicLoader.capture(selection, cap -> deliver(owner, done, cap == null ? null : toMap(cap)));
        return true;
    }

    /**
     * Flatten a finished capture to the array-map shape, stamping the region origin, completeness and unseen-container
     * data.
     */
    private static Map<String, Object> toMap(SchematicLoader.Capture cap) {
        SelectionCapture.Result region = cap.result();
        // Rebuild each captured region's box relative to the capture.
        List<CaptureRegion> regions = region.regions();
        // Offsets are relative to the capture and the max corner is inclusive, so offX 3 with
        // width 5 spans 3 to 7.
        int[] boxes = new int[regions.size() * 6];
        for (int i = 0; i < regions.size(); i++) {
            CaptureRegion r = regions.get(i);
            boxes[i * 6] = r.offX();
            boxes[i * 6 + 1] = r.offY();
            boxes[i * 6 + 2] = r.offZ();
            boxes[i * 6 + 3] = r.offX() + r.box().width() - 1;
            boxes[i * 6 + 4] = r.offY() + r.box().height() - 1;
            boxes[i * 6 + 5] = r.offZ() + r.box().length() - 1;
        }
        region.flatten().liftVoids();
        Map<String, Object> out = BlueprintMaps.toMap(region.flatten(), boxes);
        // A null from BlueprintMaps.toMap propagates, so the callback receives null just as it
        // does for a failed capture.
        if (out == null) return null;
        out.put("origin", new int[] {region.globalMin().getX(), region.globalMin().getY(), region.globalMin().getZ()});
        out.put("complete", region.complete());
        out.put("missingChunks", region.missingChunks());
        out.put("unseenContainers", cap.unseenContainers());
        return out;
    }

    /**
     * The cells of the bounding box around all of the selection's regions.
     *
     * <p>Coordinates are widened to {@code long} before the multiply so the volume does not wrap.
     */
    private static long unionCells(SelectionSet selection) {
        // The sentinels are always replaced, because the only caller rejects an empty selection
        // first.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RegionSelection region : selection.regions()) {
            minX = Math.min(minX, region.min().getX());
            minY = Math.min(minY, region.min().getY());
            minZ = Math.min(minZ, region.min().getZ());
            maxX = Math.max(maxX, region.max().getX());
            maxY = Math.max(maxY, region.max().getY());
            maxZ = Math.max(maxZ, region.max().getZ());
        }
        // Gaps between regions count too: two single blocks at x 0 and x 9999 on one row make
        // 10000 cells. Without the long casts, a span from Integer.MIN_VALUE to MAX_VALUE would
        // wrap.
        return ((long) maxX - minX + 1) * ((long) maxY - minY + 1) * ((long) maxZ - minZ + 1);
    }

    /**
     * Deliver the result to the consumer, isolating a throwing plugin callback.
     */
    private static void deliver(String owner, Consumer<Map<String, Object>> done, Map<String, Object> result) {
        try {
            // Only a RuntimeException is caught and logged with the owner. An Error still
            // propagates to the caller.
            done.accept(result);
        } catch (RuntimeException t) {
            Buildprint.LOGGER.warn("BuildPrint: capture callback of {} failed", owner, t);
        }
    }
}
