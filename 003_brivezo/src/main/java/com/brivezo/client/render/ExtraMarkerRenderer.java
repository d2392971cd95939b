package com.brivezo.client.render;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.Overlaps;
import com.brivezo.schematic.compare.SchematicDiff;
import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Boxes around extra blocks: cells a visible blueprint marks as EXTRA, shown for
 * blueprints that show extras without drawing ghosts. Each tick the nearest such cells
 * around the player are collected; the box provider draws the last collected set.
 */
public final class ExtraMarkerRenderer {

    /** Inflation so the box sits just outside the block. */
    private static final double EXPAND = 0.02;

    /**
     * The extra cells found on the last tick, in world coordinates. Replaced whole; empty
     * when no visible blueprint shows extras as boxes or no world is loaded.
     */
    private static volatile List<int[]> snapshot = List.of();

    private static final String OWNER = "buildprint_extra";

    private ExtraMarkerRenderer() {
    }

    /** Whether a blueprint shows its extras as boxes rather than ghosts. */
    private static boolean boxes(LoadedSchematic l) {
        ShowKinds kinds = l.showKinds();
        return kinds.has(ShowKinds.Kind.EXTRA) && !kinds.drawsGhost();
    }

    /**
     * Collects the extra cells nearest the player, up to the configured cap and within the
     * inside radius, skipping cells outside the slice and cells another blueprint wants.
     */
    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // A quick scan comes first, so with no blueprint showing extras as boxes the snapshot is
        // cleared without reading config.
        boolean any = false;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (l.isVisible() && boxes(l)) {
                any = true;
                break;
            }
        }
        if (!any) {
            clear();
            return;
        }

        BuildprintConfig cfg = ConfigManager.get();
        // At least 1: PriorityQueue rejects an initial capacity below 1, and the eviction below
        // needs a non-empty heap.
        int cap = Math.max(1, cfg.overlayMaxMarks);
        int r = cfg.overlayInsideRadius;
        // An axis-aligned cube around the player.
        BlockPos pp = mc.player.blockPosition();
        int px = pp.getX();
        int py = pp.getY();
        int pz = pp.getZ();
        // Blueprints placed in another dimension are skipped.
        String dim = mc.level.dimension().identifier().toString();
        // Reversed order makes this a max-heap on distance, so peek() is the farthest kept cell.
        PriorityQueue<long[]> nearest = new PriorityQueue<>(cap, (a, b) -> Long.compare(b[0], a[0]));
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (loaded.isVisible() && boxes(loaded)) {
                String d = loaded.dimension();
                // A blueprint with no dimension is collected in every dimension.
                if (d != null && !d.equals(dim)) {
                    continue;
                }
                SchematicDiff diff = DiffCache.get(loaded);
                Placement p = loaded.placement();
                int w = loaded.schematic().width();
                int l = loaded.schematic().length();
                boolean slice = loaded.sliceEnabled();
                SliceAxis axis = loaded.sliceAxis();
                int lo = loaded.sliceLevel();
                int hi = lo + loaded.sliceThickness();
                diff.forEachMarked((x, y, z, st) -> {
                    if (st != CellStatus.EXTRA) {
                        return true;
                    }
                    // X and Z slices compare the rotated and flipped footprint coordinates; Y is
                    // never transformed.
                    FootprintTransform.XZ f = FootprintTransform.apply(p.rotation, p.flipped, w, l, x, z);
                    if (slice) {
                        int coord = switch (axis) {
                            case Y -> y;
                            case X -> f.x();
                            case Z -> f.z();
                        };
                        // Half-open range: level 10 with thickness 2 keeps 10 and 11.
                        if (coord < lo || coord >= hi) {
                            return true;
                        }
                    }
                    int wx = p.originX + f.x();
                    int wy = p.originY + y;
                    int wz = p.originZ + f.z();
                    // A cube, not a sphere: radius 3 admits a 7×7×7 block around the player.
                    if (Math.abs(wx - px) > r || Math.abs(wy - py) > r || Math.abs(wz - pz) > r) {
                        return true;
                    }
                    // A cell another blueprint wants is not an extra.
                    if (Overlaps.wantedByOther(loaded, wx, wy, wz, dim)) {
                        return true;
                    }
                    // Keep the nearest `cap` cells: a full heap evicts its farthest for a
                    // nearer cell.
                    long dx = wx - px;
                    long dy = wy - py;
                    long dz = wz - pz;
                    long distSq = dx * dx + dy * dy + dz * dz;
                    if (nearest.size() >= cap) {
                        // A tie with the farthest cell keeps the cell already held.
                        if (nearest.peek()[0] <= distSq) {
                            return true;
                        }
                        nearest.poll();
                    }
                    nearest.add(new long[]{distSq, wx, wy, wz});
                    return true;
                });
            }
        }
        List<int[]> out = new ArrayList<>(nearest.size());
        // Heap iteration order is unspecified, so the snapshot is not sorted by distance.
        for (long[] n : nearest) {
            out.add(new int[]{(int) n[1], (int) n[2], (int) n[3]});
        }
        // Published as one immutable list through the volatile field. boxes() reads it once, so a
        // frame never sees a half-built set.
        snapshot = List.copyOf(out);
    }

    private static void clear() {
        // Skips the volatile write when already empty.
        if (!snapshot.isEmpty()) {
            snapshot = List.of();
        }
    }

    /** Registers the mute and the box provider. */
    public static void register() {
        WorldRender.mute(OWNER, OverlayMute::marksMuted);
        WorldBoxes.provider(OWNER, ExtraMarkerRenderer::boxes);
    }

    private static List<WorldBoxes.Box> boxes() {
        List<int[]> marks = snapshot;
        if (marks.isEmpty()) {
            return List.of();
        }
        List<WorldBoxes.Box> out = new ArrayList<>(marks.size());
        int rgb = ConfigManager.get().statusColorExtra;
        for (int[] m : marks) {
            // 0.02 on each side: a block at x 5 spans 4.98 to 6.02.
            AABB box = new AABB(m[0] - EXPAND, m[1] - EXPAND, m[2] - EXPAND,
                    m[0] + 1 + EXPAND, m[1] + 1 + EXPAND, m[2] + 1 + EXPAND);
            // << binds tighter than |, so the fill is rgb at alpha 0x66 under an opaque outline.
            out.add(new WorldBoxes.Box(box, (0xFF << 24) | rgb, 2f, 0x66 << 24 | rgb, true));
        }
        return out;
    }
}
