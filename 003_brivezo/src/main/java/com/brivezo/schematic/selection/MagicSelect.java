/*
 * Picks a connected set of player-built blocks around a clicked position in a voxel world, read
 * through the Cells interface. select() runs up to ROUNDS rounds of spread() and raise() over one
 * shared queue. spread() floods non-natural blocks, and raise() adds pieces of ground that rise
 * above a plane fitted to the nearby terrain; the new cells go back on the queue for the next
 * spread(). trimFlat() then cuts away picked cells far from tall columns, and enclosed() uses
 * indoors() to add the non-air cells inside the walls. faces() and region() turn a finished set
 * into merged face rectangles or a RegionSelection.
 */
package com.brivezo.schematic.selection;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;

/**
 * Magic Select: flood-fill the block you click with its built neighbours, jumping one-block gaps,
 * then take raised ground pieces and, where the result walls it in, the interior too.
 * Pure logic over {@link Cells}.
 */
public final class MagicSelect {
    private static final int GAP = 3;

    /** Horizontal margin kept around tall columns when trimming the selection. */
    private static final int APRON = 4;

    /** Upper limit on how many blocks the fill picks. */
    public static final int MAX_BLOCKS = 400000;

    /** Longest span between two solid cells that still counts as walled. */
    static final int PATCH = 24;

    private static final int CLEAR = 2;

    /** How far below a solid cell air still counts as roofed. */
    private static final int REACH = 12;

    /** Radius searched for leaves around a log. */
    private static final int TREE = 3;

    /**
     * Most spread/raise rounds select() runs; it stops sooner once raise() adds nothing.
     */
    private static final int ROUNDS = 4;
    /** Largest box volume indoors() measures; bigger boxes get no interior. */
    private static final long MAX_INDOORS = 64_000_000L;

    /**
     * Radius of the cube seed() searches for a built block, and the band around the selection box
     * that groundPlane() leaves out of its sampling.
     */
    private static final int RING = 3;
    /**
     * How far beyond the selection box, in x and z, groundPlane() samples terrain columns.
     */
    private static final int WIDE = 32;
    /**
     * How far beyond the selection box, in x or z, a raised ground piece may reach before raise()
     * gives it up.
     */
    private static final int FAR = 40;

    /** Largest raised ground piece that raise() admits. */
    private static final int MAX_PIECE = 200_000;

    /** Solid, surface-forming ground materials. */
    private static final Set<String> GROUND = Set.of("grass_block", "dirt", "coarse_dirt", "rooted_dirt",
            "podzol", "mycelium", "mud", "stone", "deepslate", "bedrock", "sand", "red_sand", "gravel",
            "snow_block", "clay", "andesite", "diorite", "granite", "tuff", "calcite", "sandstone",
            "red_sandstone", "terracotta", "white_terracotta", "orange_terracotta", "yellow_terracotta",
            "brown_terracotta", "red_terracotta", "light_gray_terracotta", "ice", "packed_ice",
            "blue_ice", "powder_snow", "dripstone_block", "moss_block", "coal_ore", "iron_ore",
            "copper_ore", "gold_ore", "redstone_ore", "lapis_ore", "diamond_ore", "emerald_ore",
            "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_copper_ore", "deepslate_gold_ore",
            "deepslate_redstone_ore", "deepslate_lapis_ore", "deepslate_diamond_ore", "deepslate_emerald_ore");

    /** Otherworld materials that count as ground when the world is an otherworld. */
    private static final Set<String> FAR_GROUND = Set.of("netherrack", "soul_sand", "soul_soil",
            "crimson_nylium", "warped_nylium", "basalt", "blackstone", "magma_block", "nether_quartz_ore",
            "nether_gold_ore", "gilded_blackstone", "ancient_debris", "end_stone");

    /** Natural growth and fluids that the fill never takes. */
    private static final Set<String> GROWTH = Set.of("short_grass", "tall_grass", "fern", "large_fern",
            "dead_bush", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
            "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony", "seagrass", "tall_seagrass",
            "kelp", "kelp_plant", "sugar_cane", "lily_pad", "vine", "snow", "brown_mushroom",
            "red_mushroom", "sweet_berry_bush", "pumpkin", "melon", "cactus", "bamboo", "cocoa",
            "bee_nest", "water", "lava", "pink_petals", "moss_carpet", "azalea", "flowering_azalea",
            "leaf_litter", "firefly_bush", "bush", "wildflowers", "short_dry_grass", "tall_dry_grass",
            "glow_lichen", "hanging_roots", "cave_vines", "cave_vines_plant", "dirt_path",
            "mangrove_roots", "muddy_mangrove_roots", "pale_moss_block", "pale_moss_carpet",
            "pale_hanging_moss", "big_dripleaf", "big_dripleaf_stem", "small_dripleaf", "spore_blossom",
            "pointed_dripstone",
            "mushroom_stem", "brown_mushroom_block", "red_mushroom_block", "red_shrub", "shelf_mushroom");

    /** Otherworld growth, natural only when the world is an otherworld. */
    private static final Set<String> FAR_GROWTH = Set.of("crimson_fungus", "warped_fungus",
            "crimson_roots", "warped_roots", "nether_sprouts", "weeping_vines", "weeping_vines_plant",
            "twisting_vines", "twisting_vines_plant", "nether_wart_block", "warped_wart_block",
            "shroomlight", "glowstone", "fire", "soul_fire", "chorus_plant", "chorus_flower");

    /** Block access for the selection; null means the cell is not loaded. */
    public interface Cells {
        /**
         * Callers treat a null result as unloaded: spread() never takes such a cell, and raise()
         * drops any piece that touches one.
         */
        BlockStateRef at(int x, int y, int z);

        /**
         * Defaults to false, so FAR_GROUND and FAR_GROWTH only apply when an implementation
         * overrides this.
         */
        default boolean otherworld() {
            return false;
        }
    }

    /** A block position. */
    public record Pos(int x, int y, int z) {
        @Override
        public int hashCode() {
            // Mixes only the three components, so it stays consistent with the record's
            // component-based equals; int multiplication wraps on overflow, which is harmless for
            // hashing.
            return x * 73_856_093 ^ y * 19_349_663 ^ z * 83_492_791;
        }
    }

    /** The six face directions. */
    static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    /**
     * The 26 offsets to every cell touching by face, edge or corner, built once when the class
     * loads.
     */
    static final int[][] REACHES = touching();

    private MagicSelect() {
    }

    /**
     * Returns {minX, maxX, minY, maxY, minZ, maxZ}; an empty set gives MAX_VALUE/MIN_VALUE
     * sentinels, so each min is greater than its max.
     */
    public static int[] bounds(Set<Pos> cells) {
        return box(cells);
    }

    /**
     * Corners come from the min and max entries of box(), so picked should be non-empty; setOnly
     * then narrows the box to exactly these cells.
     */
    public static RegionSelection region(Set<Pos> picked) {
        int[] b = box(picked);
        RegionSelection region = new RegionSelection(new BlockPos(b[0], b[2], b[4]),
                new BlockPos(b[1], b[3], b[5]));
        region.setOnly(Set.copyOf(picked));
        return region;
    }

    /** Solid terrain material. */
    public static boolean ground(Cells world, BlockStateRef b) {
        // Strips the "minecraft:" namespace so ids match the plain names in the sets.
        String id = bare(b.id());
        return GROUND.contains(id) || world.otherworld() && FAR_GROUND.contains(id);
    }

    /** Terrain, growth, or a non-persistent leaf block. */
    public static boolean natural(Cells world, BlockStateRef b) {
        String id = bare(b.id());
        // && binds tighter than ||, so otherworld() only gates the FAR_GROWTH test. Leaves whose
        // "persistent" property is "true" are not natural and count as built.
        return ground(world, b) || GROWTH.contains(id) || world.otherworld() && FAR_GROWTH.contains(id)
                || id.endsWith("_leaves") && !"true".equals(b.properties().get("persistent"));
    }

    /** The block to start from: the click itself, or the nearest built block around a natural click; null if none. */
    public static Pos seed(Cells world, int x, int y, int z) {
        // A null (unloaded) or air click has nothing to start from.
        BlockStateRef b = world.at(x, y, z);
        if (b == null || b.isAir()) {
            return null;
        }
        if (!natural(world, b)) {
            return new Pos(x, y, z);
        }
        // Prefer the nearest built block within RING; otherwise keep the click only if it rises
        // above the ground plane.
        Pos best = null;
        int bestD = Integer.MAX_VALUE;
        // Scans the 7x7x7 cube around the click. The strict d < bestD test keeps the first cell
        // found at a given distance, so ties go to the lowest dx, then dy, then dz. The test also
        // skips the world lookup for cells no nearer than the best so far.
        for (int dx = -RING; dx <= RING; dx++) {
            for (int dy = -RING; dy <= RING; dy++) {
                for (int dz = -RING; dz <= RING; dz++) {
                    int d = dx * dx + dy * dy + dz * dz;
                    if (d < bestD) {
                        Pos q = new Pos(x + dx, y + dy, z + dz);
                        BlockStateRef n = world.at(q.x, q.y, q.z);
                        // Logs with natural leaves nearby are treated as trees, not as built
                        // blocks.
                        if (n != null && !n.isAir() && !natural(world, n) && !treeLog(world, q, n)) {
                            best = q;
                            bestD = d;
                        }
                    }
                }
            }
        }
        if (best != null) {
            return best;
        }
        Pos here = new Pos(x, y, z);
        // With no built block nearby, the plane is fitted around the single clicked cell. The
        // click is kept only if it is ground standing more than 2 above that plane.
        return raised(world, here, groundPlane(world, Set.of(here))) ? here : null;
    }

    /**
     * Starts from the given cell as is, even if it is natural; seed() is what picks a suitable
     * start. Returns an empty set for a null or air start.
     */
    public static Set<Pos> select(Cells world, int sx, int sy, int sz) {
        Set<Pos> picked = new HashSet<>();
        BlockStateRef first = world.at(sx, sy, sz);
        if (first == null || first.isAir()) {
            return picked;
        }
        Pos start = new Pos(sx, sy, sz);
        picked.add(start);
        // The same queue feeds spread() and raise(). raise() appends each accepted piece, so the
        // next spread() continues outward from the new ground.
        ArrayDeque<Pos> open = new ArrayDeque<>(List.of(start));

        for (int round = 0; round < ROUNDS; round++) {
            spread(world, picked, open);
            if (!raise(world, picked, open)) {
                break;
            }
        }
        // Trimming runs before enclosed(), so interior detection only sees the bounding box of
        // what survives the trim.
        trimFlat(world, picked, start);
        enclosed(world, picked);
        return picked;
    }

    /**
     * Which cells of a {@code w x h x l} box (origin {@code x0,y0,z0}) are indoors: a cell gets one
     * wall count for lying between solid cells along x, one along z and one for a roof above it;
     * two or more makes it indoors. Returns an empty array when the box is too large.
     */
    public static boolean[] indoors(Set<Pos> cells, int x0, int y0, int z0, int w, int h, int l) {
        // The product is taken in long so large boxes cannot overflow before the limit check; past
        // the limit the (int) cast below is always in range.
        long volume = (long) w * h * l;
        if (volume > MAX_INDOORS) {
            return new boolean[0];
        }
        int n = (int) volume;
        boolean[] solid = new boolean[n];
        for (Pos p : cells) {
            int x = p.x - x0;
            int y = p.y - y0;
            int z = p.z - z0;
            if (x >= 0 && x < w && y >= 0 && y < h && z >= 0 && z < l) {
                // Flat index layout: x varies fastest, then z, then y. enclosed() decodes indices
                // in the same order.
                solid[(y * l + z) * w + x] = true;
            }
        }
        byte[] walls = new byte[n];
        for (int y = 0; y < h; y++) {
            for (int z = 0; z < l; z++) {
                // One row along x: it starts at the row's first cell and steps by 1 across w
                // cells.
                between(solid, walls, (y * l + z) * w, 1, w);
            }
            for (int x = 0; x < w; x++) {
                // One row along z at this height: it starts at column x and steps by w across l
                // cells.
                between(solid, walls, y * l * w + x, w, l);
            }
        }
        // Roofs: cells up to REACH below a solid cell count as covered.
        for (int z = 0; z < l; z++) {
            for (int x = 0; x < w; x++) {
                // Scanning downward, top holds the nearest solid cell above. Example: with solid
                // at y=20, air at y=8 gets a roof count (20-8=12), but air at y=7 does not.
                int top = -1;
                for (int y = h - 1; y >= 0; y--) {
                    int i = (y * l + z) * w + x;
                    if (solid[i]) {
                        top = y;
                    } else if (top >= 0 && top - y <= REACH) {
                        walls[i]++;
                    }
                }
            }
        }
        boolean[] in = new boolean[n];
        for (int i = 0; i < n; i++) {
            // At most three counts exist (x, z, roof), so the byte cannot overflow. Only non-solid
            // cells ever get counts, so a solid cell is never indoors.
            in[i] = walls[i] >= 2;
        }
        return in;
    }

    /** One merged rectangle of exposed faces, `[u0,u1)x[v0,v1)` on the given plane. */
    public record Face(int axis, boolean back, int plane, int u0, int v0, int u1, int v1) {
    }

    /**
     * Groups faces by axis, facing direction and plane coordinate; record equality makes it a map
     * key.
     */
    private record Plane(int axis, boolean back, int at) {
    }

    /**
     * The exposed faces of the cells, merged greedily into rectangles per plane.
     */
    public static List<Face> faces(Set<Pos> cells) {
        // Each TreeSet holds packed (u, v) cells, so first() gives the lowest u and, within it,
        // the lowest v.
        Map<Plane, TreeSet<Long>> planes = new HashMap<>();
        for (Pos p : cells) {
            for (int[] n : FACES) {
                // A face between two cells of the set is hidden and skipped.
                if (cells.contains(new Pos(p.x + n[0], p.y + n[1], p.z + n[2]))) {
                    continue;
                }
                int axis = n[0] != 0 ? 0 : n[1] != 0 ? 1 : 2;
                int sum = n[0] + n[1] + n[2];
                // A face pointing in +axis lies on the far side of the cell. For x=5, the +x face
                // sits on plane 6 and the -x face on plane 5, marked back.
                int at = (axis == 0 ? p.x : axis == 1 ? p.y : p.z) + (sum > 0 ? 1 : 0);
                // In-plane coordinates: an x face uses (y, z), a y face uses (x, z), and a z face
                // uses (x, y).
                int u = axis == 0 ? p.y : p.x;
                int v = axis == 2 ? p.y : p.z;
                planes.computeIfAbsent(new Plane(axis, sum < 0, at), k -> new TreeSet<>()).add(cell(u, v));
            }
        }
        List<Face> result = new ArrayList<>();
        planes.forEach((plane, left) -> {
            while (!left.isEmpty()) {
                // Greedy merge: start at the first remaining cell, grow v while cells continue,
                // then grow u while the whole v0..v1 strip is present, then remove the covered
                // cells.
                long first = left.first();
                int u0 = (int) (first >> 32);
                int v0 = (int) first;
                int u1 = u0, v1 = v0;
                while (left.contains(cell(u0, v1 + 1))) {
                    v1++;
                }
                while (column(left, u1 + 1, v0, v1)) {
                    u1++;
                }
                for (int u = u0; u <= u1; u++) {
                    for (int v = v0; v <= v1; v++) {
                        left.remove(cell(u, v));
                    }
                }
                // Adding 1 to u1 and v1 makes the rectangle half-open, as the Face record
                // describes.
                result.add(new Face(plane.axis, plane.back, plane.at, u0, v0, u1 + 1, v1 + 1));
            }
        });
        return result;
    }

    /**
     * Least-squares ground plane through the top ground block of columns in a ring around the
     * selection; flat at the bottom of the box when too few are found.
     */
    static double[] groundPlane(Cells world, Set<Pos> picked) {
        // Samples every second column within WIDE of the box, skipping the band within RING of it.
        // Each column scans down from 8 above the box top to 16 below its bottom and takes the
        // first ground block. Unloaded cells are skipped. Returns {a, b, c} for y = a + b*x + c*z.
        int[] box = box(picked);
        List<int[]> tops = new ArrayList<>();
        for (int x = box[0] - WIDE; x <= box[1] + WIDE; x += 2) {
            for (int z = box[4] - WIDE; z <= box[5] + WIDE; z += 2) {
                if (x >= box[0] - RING && x <= box[1] + RING && z >= box[4] - RING && z <= box[5] + RING) {
                    continue;
                }
                for (int y = box[3] + 8; y >= box[2] - 16; y--) {
                    BlockStateRef b = world.at(x, y, z);
                    if (b != null && ground(world, b)) {
                        tops.add(new int[]{x, y, z});
                        break;
                    }
                }
            }
        }
        // Fewer than 8 tops gives a flat plane at the box's lowest y.
        if (tops.size() < 8) {
            return new double[]{box[2], 0, 0};
        }
        double[] plane = fit(tops);
        // Refit up to six times, dropping tops more than 1.5 above the current plane.
        for (int i = 0; i < 6; i++) {
            List<int[]> low = new ArrayList<>();
            for (int[] t : tops) {
                // Only tops well above the plane are dropped, so a raised hill or stone structure
                // stops pulling the plane up. Tops below it are kept.
                if (t[1] - plane[0] - plane[1] * t[0] - plane[2] * t[2] <= 1.5) {
                    low.add(t);
                }
            }
            // Stops once the filter removes nothing, or when it would leave fewer than 8 points to
            // fit.
            if (low.size() < 8 || low.size() == tops.size()) {
                break;
            }
            tops = low;
            plane = fit(tops);
        }
        return plane;
    }

    private static int[][] touching() {
        List<int[]> result = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) {
                        result.add(new int[]{x, y, z});
                    }
                }
            }
        }
        return result.toArray(new int[0][]);
    }

    /** A log or stem with natural leaves or wart blocks nearby. */
    private static boolean treeLog(Cells world, Pos p, BlockStateRef b) {
        // Matches logs that are not stripped, and any id ending in _stem. The search box runs from
        // 1 below to TREE above the block and TREE to each side.
        String id = bare(b.id());
        if ((!id.endsWith("_log") || id.startsWith("stripped_")) && !id.endsWith("_stem")) {
            return false;
        }
        for (int dx = -TREE; dx <= TREE; dx++) {
            for (int dy = -1; dy <= TREE; dy++) {
                for (int dz = -TREE; dz <= TREE; dz++) {
                    BlockStateRef near = world.at(p.x + dx, p.y + dy, p.z + dz);
                    if (near == null || !natural(world, near)) {
                        continue;
                    }
                    String nearId = bare(near.id());
                    // Only natural leaves count, so persistent leaves next to a log leave it
                    // selectable.
                    if (nearId.endsWith("_leaves") || nearId.endsWith("_wart_block")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When the start stands above the ground plane, drops picked cells more than APRON columns from
     * any tall column, then keeps only what still connects to the start.
     */
    private static void trimFlat(Cells world, Set<Pos> picked, Pos start) {
        // Tall means more than 2 above the fitted plane. One such cell marks its whole (x, z)
        // column.
        double[] slope = groundPlane(world, picked);
        Set<Long> tall = new HashSet<>();
        for (Pos p : picked) {
            if (p.y - (slope[0] + slope[1] * p.x + slope[2] * p.z) > 2) {
                tall.add(cell(p.x, p.z));
            }
        }
        // Nothing is trimmed unless the start's own column is tall.
        if (tall.isEmpty() || !tall.contains(cell(start.x, start.z))) {
            return;
        }
        Set<Long> near = new HashSet<>();
        for (long c : tall) {
            int x = (int) (c >> 32), z = (int) c;
            // Expands each tall column into a (2*APRON+1)-square of kept columns: 9x9 for APRON=4.
            for (int dx = -APRON; dx <= APRON; dx++) {
                for (int dz = -APRON; dz <= APRON; dz++) {
                    near.add(cell(x + dx, z + dz));
                }
            }
        }
        Set<Pos> kept = new HashSet<>();
        for (Pos p : picked) {
            if (near.contains(cell(p.x, p.z))) {
                kept.add(p);
            }
        }
        // The start is in a tall column, so it is in kept. The walk uses the 26 neighbours plus
        // the two-step face jumps that spread() uses, but without the runsOn() check.
        Set<Pos> joined = new HashSet<>(List.of(start));
        ArrayDeque<Pos> open = new ArrayDeque<>(joined);
        while (!open.isEmpty()) {
            Pos p = open.poll();
            for (int[] d : REACHES) {
                Pos q = new Pos(p.x + d[0], p.y + d[1], p.z + d[2]);
                if (kept.contains(q) && joined.add(q)) {
                    open.add(q);
                }
            }
            for (int[] d : FACES) {
                Pos q = new Pos(p.x + d[0] * 2, p.y + d[1] * 2, p.z + d[2] * 2);
                if (kept.contains(q) && joined.add(q)) {
                    open.add(q);
                }
            }
        }
        picked.retainAll(joined);
    }

    private static boolean runsOn(Cells world, Pos p, int[] d) {
        // Looks at the block behind p, opposite d. From x=10 with d=+x, it needs x=9 to be built
        // before spread() jumps to x=12.
        BlockStateRef b = world.at(p.x - d[0], p.y - d[1], p.z - d[2]);
        return b != null && !b.isAir() && !natural(world, b);
    }

    private static void spread(Cells world, Set<Pos> picked, ArrayDeque<Pos> open) {
        // The cap is checked once per polled cell, and one poll can add up to 32 cells, so the set
        // can pass MAX_BLOCKS by that much.
        while (!open.isEmpty() && picked.size() < MagicSelect.MAX_BLOCKS) {
            Pos p = open.poll();
            for (int[] d : REACHES) {
                spreadTo(world, picked, open, new Pos(p.x + d[0], p.y + d[1], p.z + d[2]));
            }
            // Jump a one-block gap along a face when the block behind in that direction is built.
            for (int[] d : FACES) {
                if (!runsOn(world, p, d)) {
                    continue;
                }
                spreadTo(world, picked, open, new Pos(p.x + d[0] * 2, p.y + d[1] * 2, p.z + d[2] * 2));
            }
        }
    }

    private static void spreadTo(Cells world, Set<Pos> picked, ArrayDeque<Pos> open, Pos q) {
        // Checking picked first avoids world lookups and treeLog() scans for cells already taken.
        if (picked.contains(q)) {
            return;
        }
        BlockStateRef b = world.at(q.x, q.y, q.z);
        if (b == null || b.isAir() || natural(world, b) || treeLog(world, q, b)) {
            return;
        }
        picked.add(q);
        open.add(q);
    }

    private static boolean raise(Cells world, Set<Pos> picked, ArrayDeque<Pos> open) {
        // The plane and box come from the selection at the start of the call. picked is copied for
        // iteration because pieces are added to it during the loop.
        double[] slope = groundPlane(world, picked);
        int[] box = box(picked);
        // Shared by every piece in this call, so each candidate cell is flooded at most once. A
        // piece that was given up is not retried until the next call.
        Set<Pos> seen = new HashSet<>();
        boolean any = false;
        for (Pos p : new ArrayList<>(picked)) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Pos q = new Pos(p.x + dx, p.y + dy, p.z + dz);
                        if (picked.contains(q) || seen.contains(q) || !raised(world, q, slope)) {
                            continue;
                        }

                        // Flood the raised ground piece; give it up if it grows too big, strays too
                        // far or touches unloaded cells.
                        List<Pos> piece = new ArrayList<>();
                        boolean endless = false;
                        ArrayDeque<Pos> edge = new ArrayDeque<>(List.of(q));
                        seen.add(q);
                        while (!edge.isEmpty()) {
                            Pos c = edge.poll();
                            piece.add(c);
                            // MAX_PIECE caps the piece's size, and FAR caps how far it reaches in
                            // x and z beyond the box; y is not bounded here.
                            if (piece.size() > MAX_PIECE
                                    || c.x < box[0] - FAR
                                    || c.x > box[1] + FAR
                                    || c.z < box[4] - FAR
                                    || c.z > box[5] + FAR) {
                                endless = true;
                            }
                            for (int[] d : FACES) {
                                Pos n = new Pos(c.x + d[0], c.y + d[1], c.z + d[2]);
                                if (world.at(n.x, n.y, n.z) == null) {
                                    // Unloaded neighbour: the piece may go on beyond it.
                                    endless = true;
                                }
                                // Once endless is set, no more neighbours are queued and the outer
                                // loop breaks, so the partial piece is thrown away.
                                if (endless || picked.contains(n) || !seen.add(n)) {
                                    continue;
                                }
                                // The piece grows only through face neighbours that are also
                                // raised ground.
                                if (raised(world, n, slope)) {
                                    edge.add(n);
                                }
                            }
                            if (endless) {
                                break;
                            }
                        }
                        if (!endless) {
                            for (Pos c : piece) {
                                picked.add(c);
                                open.add(c);
                            }
                            any = true;
                        }
                    }
                }
            }
        }
        // False tells select() to stop running rounds.
        return any;
    }

    private static boolean raised(Cells world, Pos q, double[] slope) {
        // Must be more than 2 above the plane. With a flat plane at 64, y=66 is rejected and y=67
        // passes if the block there is ground.
        if (q.y <= slope[0] + slope[1] * q.x + slope[2] * q.z + 2) {
            return false;
        }
        BlockStateRef b = world.at(q.x, q.y, q.z);
        return b != null && ground(world, b);
    }

    private static void enclosed(Cells world, Set<Pos> picked) {
        // An empty set would give sentinel bounds and no sensible box.
        if (picked.isEmpty()) {
            return;
        }
        double[] slope = groundPlane(world, picked);
        int[] box = box(picked);
        int w = box[1] - box[0] + 1;
        int h = box[3] - box[2] + 1;
        int l = box[5] - box[4] + 1;
        // For a box over MAX_INDOORS this array is empty, and no interior is added.
        boolean[] in = indoors(picked, box[0], box[2], box[4], w, h, l);
        List<Pos> inside = new ArrayList<>();
        for (int i = 0; i < in.length; i++) {
            if (!in[i]) {
                continue;
            }
            // Decodes the flat index in the layout indoors() uses: x fastest, then z, then y.
            int x = box[0] + i % w;
            int z = box[4] + (i / w) % l;
            int y = box[2] + i / w / l;
            Pos q = new Pos(x, y, z);
            if (picked.contains(q)) {
                continue;
            }
            BlockStateRef b = world.at(x, y, z);
            // Any indoors non-air block is added, natural ones too, except ground at or below the
            // fitted plane, which is treated as the floor.
            if (b != null && !b.isAir() && !(ground(world, b)
                    && y <= slope[0] + slope[1] * x + slope[2] * z)) {
                inside.add(q);
            }
        }
        picked.addAll(inside);
    }

    /** Counts one wall for each cell between two solid cells at most PATCH apart along a line. */
    private static void between(boolean[] solid, byte[] walls, int start, int step, int count) {
        // For consecutive solid cells at most PATCH apart, every cell between them gets one count.
        // Solids at 2 and 7 add 1 to cells 3 to 6; solids at 7 and 40 (33 apart) add nothing.
        int last = -1;
        for (int i = 0; i < count; i++) {
            if (!solid[start + i * step]) {
                continue;
            }
            if (last >= 0 && i - last <= PATCH) {
                for (int j = last + 1; j < i; j++) {
                    walls[start + j * step]++;
                }
            }
            last = i;
        }
    }

    /**
     * True only if every cell from (u, v0) to (u, v1) is still present, so the merged rectangle
     * grows by whole strips.
     */
    private static boolean column(Set<Long> cells, int u, int v0, int v1) {
        for (int v = v0; v <= v1; v++) {
            if (!cells.contains(cell(u, v))) {
                return false;
            }
        }
        return true;
    }

    private static long cell(int u, int v) {
        // Puts u in the high 32 bits and v in the low 32. Masking v keeps a negative v from
        // sign-extending into u's bits; (int) (c >> 32) and (int) c read them back.
        return ((long) u << 32) | (v & 0xffff_ffffL);
    }

    private static int[] box(Set<Pos> picked) {
        // Starts at opposite extremes so the first cell sets every bound.
        int[] b = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
                Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (Pos p : picked) {
            b[0] = Math.min(b[0], p.x);
            b[1] = Math.max(b[1], p.x);
            b[2] = Math.min(b[2], p.y);
            b[3] = Math.max(b[3], p.y);
            b[4] = Math.min(b[4], p.z);
            b[5] = Math.max(b[5], p.z);
        }
        return b;
    }

    /** Least-squares plane y=a+bx+cz; flat at the mean height when the points are degenerate. */
    private static double[] fit(List<int[]> pts) {
        // Centres the points on their means so the 2x2 normal equations for b and c stay small.
        // Callers pass at least 8 points, so the divisions are by a nonzero count.
        double mx = 0, my = 0, mz = 0;
        for (int[] p : pts) {
            mx += p[0];
            my += p[1];
            mz += p[2];
        }
        mx /= pts.size();
        my /= pts.size();
        mz /= pts.size();
        double xx = 0, xz = 0, zz = 0, xy = 0, zy = 0;
        for (int[] p : pts) {
            double x = p[0] - mx, y = p[1] - my, z = p[2] - mz;
            xx += x * x;
            xz += x * z;
            zz += z * z;
            xy += x * y;
            zy += z * y;
        }
        double d = xx * zz - xz * xz;
        // A near-zero determinant, as when all points share one x, makes b and c undefined. The
        // result is then flat at the mean height.
        if (Math.abs(d) < 1e-6) {
            return new double[]{my, 0, 0};
        }
        double b = (xy * zz - zy * xz) / d;
        double c = (zy * xx - xy * xz) / d;
        // Shifts the intercept back from centred to world coordinates: a = mean y minus b*mean x
        // minus c*mean z.
        return new double[]{my - b * mx - c * mz, b, c};
    }

    private static String bare(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }
}
