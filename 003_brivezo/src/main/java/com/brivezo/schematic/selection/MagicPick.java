package com.brivezo.schematic.selection;

import com.brivezo.schematic.model.BlockStateRef;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grows a magic-wand selection out from the block the wand was clicked on, in one of four modes.
 *
 * <ul>
 *   <li>{@link Mode#SAME} — only the blocks of that one type, joined together.</li>
 *   <li>{@link Mode#SIMILAR} — blocks that belong together the way the clicked block does: other
 *       redstone for a wire, the whole tree for a trunk, related blocks of the same family.</li>
 *   <li>{@link Mode#SURFACE} — one face of a structure across the given axis; a slanted block under
 *       open sky selects the roof instead.</li>
 *   <li>{@link Mode#BUILD} — the structure the block belongs to, as {@link MagicSelect} selects it.</li>
 * </ul>
 *
 * <p>Pure: it reads block state through {@link MagicSelect.Cells} and returns positions.
 */
public final class MagicPick {

    public enum Mode {
        SAME, SIMILAR, SURFACE, BUILD;

        public String key() {
            // The key is the lower-cased constant name, e.g.
            // "buildprint.editor.magic.mode.surface".
            return "buildprint.editor.magic.mode." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Reach of a terrain flood on each axis, and how far up the sky check looks. */
    private static final int SKY = 24;
    /** How far a tree selection reaches from the clicked block on each axis. */
    private static final int TREE_REACH = 48;

    private MagicPick() {}

    public static Set<MagicSelect.Pos> pick(
            final MagicSelect.Cells world, final int x, final int y, final int z,
            final Mode mode, final int axis, final int sign) {
        final BlockStateRef first = world.at(x, y, z);
        // Every mode starts from a solid block; a null or air click selects nothing rather than
        // flooding empty space.
        if (first == null || first.isAir()) return Set.of();
        return switch (mode) {
            case SAME -> flood(world, x, y, z, b -> b.id().equals(first.id()));
            case SIMILAR -> similar(world, x, y, z, first);
            case SURFACE -> surface(world, x, y, z, first, axis);
            case BUILD -> {
                final MagicSelect.Pos seed = MagicSelect.seed(world, x, y, z);
                // BUILD starts from the position MagicSelect.seed returns, not necessarily the
                // clicked one; with no seed the result is empty.
                yield seed == null ? Set.of() : MagicSelect.select(world, seed.x(), seed.y(), seed.z());
            }
        };
    }

    /** Other blocks of the same trade — redstone joins redstone, a trunk takes its canopy. */
    private static Set<MagicSelect.Pos> similar(
            final MagicSelect.Cells world, final int x, final int y, final int z,
            final BlockStateRef first) {
        final String id = first.id();
        // Redstone is checked before crown, so an id in both families selects a circuit.
        if (BlockFamily.redstone(id)) return wiring(world, x, y, z);
        if (BlockFamily.crown(id)) return tree(world, x, y, z);
        // anything else that shares its family
        return flood(world, x, y, z, b -> BlockFamily.related(id, b.id()));
    }

    /** Structural adjacency flood over blocks matching {@code like}, limited to land when the seed is land. */
    private static Set<MagicSelect.Pos> flood(
            final MagicSelect.Cells world, final int sx, final int sy, final int sz,
            final java.util.function.Predicate<BlockStateRef> like) {
        // Only a natural seed gets the SKY box, 49 blocks on each axis centred on the seed; any
        // other seed is bounded only by the size cap below.
        final boolean landBound = MagicSelect.natural(world, world.at(sx, sy, sz));
        final MagicSelect.Pos seed = new MagicSelect.Pos(sx, sy, sz);
        // The seed is in the result without being tested against like.
        final Set<MagicSelect.Pos> out = new HashSet<>(List.of(seed));
        final ArrayDeque<MagicSelect.Pos> frontier = new ArrayDeque<>(out);

        final var reachable = new java.util.function.Predicate<MagicSelect.Pos>() {
            @Override public boolean test(final MagicSelect.Pos p) {
                if (landBound && (Math.abs(p.x() - sx) > SKY || Math.abs(p.y() - sy) > SKY
                        || Math.abs(p.z() - sz) > SKY)) return false;
                final BlockStateRef s = world.at(p.x(), p.y(), p.z());
                return s != null && !s.isAir() && like.test(s);
            }
        };
        // The 400000 cap is checked once per polled position, so one step's adds can carry the
        // result a few past it.
        while (!frontier.isEmpty() && out.size() < 400000) {
            final MagicSelect.Pos cur = frontier.poll();
            for (final int[] off : MagicSelect.REACHES) {
                final MagicSelect.Pos next =
                        new MagicSelect.Pos(cur.x() + off[0], cur.y() + off[1], cur.z() + off[2]);
                if (out.contains(next) || !reachable.test(next)) continue;
                out.add(next);
                frontier.add(next);
            }
            // when the block behind is already picked, jump a one-block gap ahead in the same direction
            for (final int[] dir : MagicSelect.FACES) {
                // The jump needs a straight run: at x=5 with x=4 already picked, x=7 is tried. The
                // gap block at x=6 is not added by this step.
                if (!out.contains(new MagicSelect.Pos(cur.x() - dir[0], cur.y() - dir[1],
                        cur.z() - dir[2]))) continue;
                final MagicSelect.Pos over =
                        new MagicSelect.Pos(cur.x() + dir[0] * 2, cur.y() + dir[1] * 2,
                                cur.z() + dir[2] * 2);
                // A jumped-to block passes the same land bound and match test as a direct
                // neighbour.
                if (!out.contains(over) && reachable.test(over)) {
                    out.add(over);
                    frontier.add(over);
                }
            }
        }
        return out;
    }

    /** A trunk bonded to the leaves around it: take the whole canopy, not the whole forest. */
    private static Set<MagicSelect.Pos> tree(
            final MagicSelect.Cells world, final int sx, final int sy, final int sz) {
        final MagicSelect.Pos seed = new MagicSelect.Pos(sx, sy, sz);
        final Set<MagicSelect.Pos> out = new HashSet<>(List.of(seed));
        final ArrayDeque<MagicSelect.Pos> frontier = new ArrayDeque<>(out);
        while (!frontier.isEmpty() && out.size() < 400000) {
            final MagicSelect.Pos cur = frontier.poll();
            // Neighbours are the whole 5x5x5 cube, so leaves join across gaps of up to one block.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        final MagicSelect.Pos next =
                                new MagicSelect.Pos(cur.x() + dx, cur.y() + dy, cur.z() + dz);
                        if (out.contains(next)) continue;
                        // TREE_REACH stops the spread through touching canopies: at most 48 blocks
                        // from the click on each axis, so 97 across.
                        if (Math.abs(next.x() - sx) > TREE_REACH || Math.abs(next.y() - sy) > TREE_REACH
                                || Math.abs(next.z() - sz) > TREE_REACH) continue;
                        final BlockStateRef s = world.at(next.x(), next.y(), next.z());
                        if (s == null || !BlockFamily.tree(s.id())) continue;
                        out.add(next);
                        frontier.add(next);
                    }
                }
            }
        }
        return out;
    }

    /**
     * A circuit: the redstone within reach of each other, plus the non-natural block under each
     * part that sits on a block.
     */
    private static Set<MagicSelect.Pos> wiring(
            final MagicSelect.Cells world, final int sx, final int sy, final int sz) {
        // redstone joins redstone up to two blocks away on each axis
        final MagicSelect.Pos seed = new MagicSelect.Pos(sx, sy, sz);
        final Set<MagicSelect.Pos> out = new HashSet<>(List.of(seed));
        final ArrayDeque<MagicSelect.Pos> frontier = new ArrayDeque<>(out);
        while (!frontier.isEmpty() && out.size() < 400000) {
            final MagicSelect.Pos cur = frontier.poll();
            // Unlike tree, this search has no distance bound; only the size cap stops a long
            // circuit.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        final MagicSelect.Pos next =
                                new MagicSelect.Pos(cur.x() + dx, cur.y() + dy, cur.z() + dz);
                        if (out.contains(next)) continue;
                        final BlockStateRef s = world.at(next.x(), next.y(), next.z());
                        if (s == null || !BlockFamily.redstone(s.id())) continue;
                        out.add(next);
                        frontier.add(next);
                    }
                }
            }
        }
        // then what holds the wire up: the block right below anything that sits on a block,
        // so the copy does not lay the wiring floating in the air
        final Set<MagicSelect.Pos> under = new HashSet<>();
        for (final MagicSelect.Pos p : out) {
            final BlockStateRef s = world.at(p.x(), p.y(), p.z());
            if (s == null || !BlockFamily.sitsOnABlock(s.id())) continue;
            final BlockStateRef below = world.at(p.x(), p.y() - 1, p.z());
            // Air and natural blocks below are skipped, so the circuit never takes the ground it
            // stands on.
            if (below == null || below.isAir() || MagicSelect.natural(world, below)) continue;
            under.add(new MagicSelect.Pos(p.x(), p.y() - 1, p.z()));
        }
        out.addAll(under);
        return out;
    }

    /**
     * A face of the build, read as a surface across the given axis. A slanted block with nothing
     * but open sky or terrain above it means the roof, and selects all of it.
     */
    private static Set<MagicSelect.Pos> surface(
            final MagicSelect.Cells world, final int x, final int y, final int z,
            final BlockStateRef first, final int axis) {
        final boolean landBound = MagicSelect.natural(world, first);

        // The roof test comes before the face flood; a slab or stairs under open sky never yields
        // a flat face.
        if (slanted(first) && underSky(world, x, y, z)) return roof(world, x, y, z);

        // off terrain, a face takes only non-natural blocks, so it does not run out into the land
        final java.util.function.Predicate<BlockStateRef> part =
                b -> landBound || !MagicSelect.natural(world, b);

        final MagicSelect.Pos seed = new MagicSelect.Pos(x, y, z);
        final Set<MagicSelect.Pos> out = new HashSet<>(List.of(seed));
        final ArrayDeque<MagicSelect.Pos> frontier = new ArrayDeque<>(out);
        // the two directions spanning the face across the clicked axis
        final int[][] plane = (axis == 0) ? new int[][]{{0, 1, 0}, {0, 0, 1}}
                : (axis == 1) ? new int[][]{{1, 0, 0}, {0, 0, 1}}
                : new int[][]{{1, 0, 0}, {0, 1, 0}};
        while (!frontier.isEmpty() && out.size() < 400000) {
            final MagicSelect.Pos cur = frontier.poll();
            // Eight in-plane neighbours including diagonals, e.g. for axis 1, a=1 and b=-1 give
            // the offset (1, 0, -1).
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    if (a == 0 && b == 0) continue;
                    joinFlat(world, out, frontier, part, landBound, seed, cur,
                            a * plane[0][0] + b * plane[1][0],
                            a * plane[0][1] + b * plane[1][1],
                            a * plane[0][2] + b * plane[1][2]);
                }
            }
            // The same one-block gap jump as flood, limited to the two plane directions.
            for (int side = -1; side <= 1; side += 2) {
                for (final int[] p : plane) {
                    if (!out.contains(new MagicSelect.Pos(cur.x() - side * p[0], cur.y() - side * p[1],
                            cur.z() - side * p[2]))) continue;
                    joinFlat(world, out, frontier, part, landBound, seed, cur,
                            2 * side * p[0], 2 * side * p[1], 2 * side * p[2]);
                }
            }
        }
        return out;
    }

    private static void joinFlat(
            final MagicSelect.Cells world, final Set<MagicSelect.Pos> out,
            final ArrayDeque<MagicSelect.Pos> frontier,
            final java.util.function.Predicate<BlockStateRef> part,
            final boolean landBound, final MagicSelect.Pos seed,
            final MagicSelect.Pos cur, final int dx, final int dy, final int dz) {
        final MagicSelect.Pos next = new MagicSelect.Pos(cur.x() + dx, cur.y() + dy, cur.z() + dz);
        if (out.contains(next)) return;
        // Same SKY box as flood, measured from the seed rather than the current block.
        if (landBound && (Math.abs(next.x() - seed.x()) > SKY || Math.abs(next.y() - seed.y()) > SKY
                || Math.abs(next.z() - seed.z()) > SKY)) return;
        final BlockStateRef s = world.at(next.x(), next.y(), next.z());
        if (s == null || s.isAir() || !part.test(s)) return;
        out.add(next);
        frontier.add(next);
    }

    private static boolean slanted(final BlockStateRef s) {
        // Slanted is decided by the id suffix alone.
        return s.id().endsWith("_stairs") || s.id().endsWith("_slab");
    }

    private static boolean underSky(
            final MagicSelect.Cells world, final int x, final int y, final int z) {
        // Only SKY blocks above are looked at, so a covering block 25 or more up still counts as
        // open sky.
        for (int i = 1; i <= SKY; i++) {
            final BlockStateRef above = world.at(x, y + i, z);
            // A null cell above is taken as open sky.
            if (above == null) return true;
            // Natural blocks above do not block the sky, so a roof under overhanging leaves or
            // terrain still counts.
            if (above.isAir() || MagicSelect.natural(world, above)) continue;
            return false;
        }
        return true;
    }

    /** Non-natural blocks that see open sky, joined together: the roof and nothing beneath it. */
    private static Set<MagicSelect.Pos> roof(
            final MagicSelect.Cells world, final int x, final int y, final int z) {
        final MagicSelect.Pos seed = new MagicSelect.Pos(x, y, z);
        final Set<MagicSelect.Pos> out = new HashSet<>(List.of(seed));
        final ArrayDeque<MagicSelect.Pos> frontier = new ArrayDeque<>(out);
        while (!frontier.isEmpty() && out.size() < 400000) {
            final MagicSelect.Pos cur = frontier.poll();
            for (final int[] off : MagicSelect.REACHES) {
                final MagicSelect.Pos next =
                        new MagicSelect.Pos(cur.x() + off[0], cur.y() + off[1], cur.z() + off[2]);
                if (out.contains(next)) continue;
                final BlockStateRef s = world.at(next.x(), next.y(), next.z());
                if (s == null || s.isAir() || MagicSelect.natural(world, s)) continue;
                // Each candidate must itself see the sky, which drops the walls and floors beneath
                // the roof. This costs up to SKY reads per candidate.
                if (!underSky(world, next.x(), next.y(), next.z())) continue;
                out.add(next);
                frontier.add(next);
            }
        }
        return out;
    }

}
