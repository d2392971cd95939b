/*
 * Produces the animated onboarding scenes for the ghost-build helper: a house turning from ghosts
 * into blocks, a wall showing each status marker, a tower built layer by layer with key and mouse
 * hints, a heart placed after two wrong blocks are broken, and a ghost house sliding into line
 * with a built one. Each scene works only from the elapsed time t, taken modulo that scene's loop
 * length. Its block frames, outline shapes, active point and overlay all recompute from the same
 * t, so they stay in step without sharing mutable state. The house and heart cell lists are built
 * once and reused, and a fresh Marks collects the boxes and lines for each shapes call.
 */
package com.brivezo.client.onboarding;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.render.BuildprintGhosts;
import com.brivezo.client.render.MissingOutlines;
import com.brivezo.client.render.StatusOverlay;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.PendingCells;
import com.telrario.common.ghost.GhostStyle;
import com.telrario.common.onboarding.OnboardingIcons;
import com.telrario.common.onboarding.PageArt;
import com.telrario.common.onboarding.scene.SceneBlock;
import com.telrario.common.onboarding.scene.SceneBox;
import com.telrario.common.onboarding.scene.SceneLine;
import com.telrario.common.onboarding.scene.SceneVisual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class BuildprintScenes {

    private BuildprintScenes() {}

    /**
     * One block of a demo build at an integer cell; some lists (WALL, heartCells) use it only for
     * its position, so their states are not what is drawn.
     */
    private record Placed(BlockState state, int x, int y, int z) {}

    /**
     * Filled on the first houseBlocks call and then handed to every caller as the same list; house
     * and autoAlign also take subList views of it, so it must not be changed after that.
     */
    private static List<Placed> houseCache;

    /**
     * A small 5x6x5 house, built once and cached.
     */
    private static List<Placed> houseBlocks() {
        if (houseCache != null) {
            return houseCache;
        }
        // Blocks go in bottom-up order (floor, walls, roof, upper roof, peak), so the house scene,
        // which turns the first n entries solid, builds from the ground upward.
        List<Placed> out = new ArrayList<>();
        for (int z = 0; z < 5; z++) {
            for (int x = 0; x < 5; x++) {
                out.add(new Placed(Blocks.STONE_BRICKS.defaultBlockState(), x, 0, z));
            }
        }
        // Two wall layers on the rim only: 16 edge cells per layer minus the doorway cell, so 15
        // per layer and 30 in all.
        for (int y = 1; y <= 2; y++) {
            for (int z = 0; z < 5; z++) {
                for (int x = 0; x < 5; x++) {
                    boolean edge = x == 0 || x == 4 || z == 0 || z == 4;
                    if (!edge) continue;
                    boolean corner = (x == 0 || x == 4) && (z == 0 || z == 4);
                    // Skipped on both wall layers, leaving a two-high opening in the z=0 wall.
                    if (x == 2 && z == 0) continue;
                    // Corners are tested first, so they are always logs. On y=2 the middle cell of
                    // each side is glass, giving windows at (0,2,2), (4,2,2) and (2,2,4), because
                    // (2,2,0) is the doorway.
                    BlockState s = corner ? Blocks.OAK_LOG.defaultBlockState()
                            : (y == 2 && (x == 2 || z == 2)) ? Blocks.GLASS.defaultBlockState()
                            : Blocks.OAK_PLANKS.defaultBlockState();
                    out.add(new Placed(s, x, y, z));
                }
            }
        }
        // Roof covering the full 5x5 at y=3, then a 3x3 at y=4 and a single peak at y=5: 25 + 30 +
        // 25 + 9 + 1 = 90 blocks in total.
        for (int z = 0; z < 5; z++) {
            for (int x = 0; x < 5; x++) {
                out.add(new Placed(Blocks.DARK_OAK_PLANKS.defaultBlockState(), x, 3, z));
            }
        }
        for (int z = 1; z < 4; z++) {
            for (int x = 1; x < 4; x++) {
                out.add(new Placed(Blocks.DARK_OAK_PLANKS.defaultBlockState(), x, 4, z));
            }
        }
        out.add(new Placed(Blocks.DARK_OAK_PLANKS.defaultBlockState(), 2, 5, 2));
        houseCache = out;
        return out;
    }

    /**
     * All ghosts first, then the ghosts turn solid one at a time, then the
     * finished house is held before the loop restarts. The block count comes
     * from the clock alone, so the outlines and the blocks stay in step.
     */
    static SceneVisual house() {
        // The loop is 900 + 5200 + 1900 = 8000 ms, and every lambda below takes t modulo it.
        long ghostOnly = 900L;
        long build = 5200L;
        long hold = 1900L;
        long loop = ghostOnly + build + hold;
        // The six floats span x 0..5, y -1..6 and z 0..5: the house footprint and height plus the
        // grass row under it.
        return SceneVisual.of(
                new float[]{0f, -1f, 0f, 5f, 6f, 5f},
                onGround(-1, -1, 5, 5, t -> {
                    List<Placed> blocks = houseBlocks();
                    GhostStyle look = BuildprintGhosts.style();
                    int built = houseBuilt(t % loop, ghostOnly, build);
                    List<SceneBlock> out = new ArrayList<>(blocks.size());
                    for (int i = 0; i < blocks.size(); i++) {
                        Placed b = blocks.get(i);
                        // Entries before index built are solid and the rest stay ghosts, so blocks
                        // solidify in list order.
                        out.add(i < built
                                ? SceneBlock.solid(b.state, b.x, b.y, b.z)
                                : ghost(look, b.state, b.x, b.y, b.z));
                    }
                    return out;
                }))
                .spinning(16f)
                .zoom(1.15f)
                .shapes((t, facing) -> {
                    List<Placed> blocks = houseBlocks();
                    int built = houseBuilt(t % loop, ghostOnly, build);
                    // Uses the same formula and the same t as the block frames, so the outlines
                    // cover exactly the blocks still drawn as ghosts. The whole house is the
                    // neighbour set, so a face touching any house cell, built or not, gets no
                    // outline.
                    return new Marks(facing)
                            .bounds(0f, 0f, 0f, 5f, 6f, 5f)
                            .missing(blocks, blocks.subList(built, blocks.size()), 0f, 0f)
                            .done();
                });
    }

    private static int houseBuilt(long at, long ghostOnly, long build) {
        int n = houseBlocks().size();
        // Zero during the ghost-only lead, then linear over the build time, capped at the total.
        // For 90 blocks, at = 3500 gives (3500 - 900) * 90 / 5200 = 45, and from 6100 on it stays
        // 90. The product is taken in long before dividing, so the steps stay even.
        return at < ghostOnly ? 0 : (int) Math.min(n, (at - ghostOnly) * n / build);
    }

    /**
     * One marker kind at a time, pulsing while it is the active point: first
     * the missing top row, then the wrong state, the wrong block and the extra
     * block. Everything else is already correct and stays put.
     */
    static SceneVisual colours() {
        // Each of the four marker kinds is active for 1500 ms, so the cycle repeats every 6000 ms:
        // index 0 is the missing row, 1 the wrong state, 2 the wrong block and 3 the extra block.
        long step = 1500L;
        BlockState log = Blocks.OAK_LOG.defaultBlockState();
        // The same log with AXIS set to X: the block type is right but its state differs, which is
        // the WRONG_STATE case.
        BlockState logSideways = log.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();
        return SceneVisual.of(
                new float[]{0f, -1f, 0f, 5f, 3f, 1f},
                onGround(-1, -1, 5, 1, t -> {
                    int active = (int) ((t / step) % 4);
                    GhostStyle look = BuildprintGhosts.style();
                    List<SceneBlock> out = new ArrayList<>();
                    // The wall is 5 wide and 3 high in the z=0 plane; x=0 and x=4 are log pillars
                    // and the rest is stone bricks.
                    for (int y = 0; y < 3; y++) {
                        for (int x = 0; x < 5; x++) {
                            boolean pillar = x == 0 || x == 4;
                            if (y == 2 && !pillar) {
                                // the missing top row is drawn as ghosts, fading in and out while active
                                SceneBlock g = ghost(look, stone, x, y, 0);
                                // Alpha is scaled by pulse only while index 0 is active; otherwise
                                // the ghost keeps the style's own alpha.
                                out.add(active == 0
                                        ? g.withAlpha(Math.round(g.alpha() * pulse(t)))
                                        : g);
                            } else if (x == 4 && y == 1) {
                                // sideways log: the wanted upright log is overlaid
                                out.add(SceneBlock.solid(logSideways, x, y, 0));
                                // With grow false the upright log overlay is only 0.0015 larger
                                // per side, just enough to sit over the faces of the solid
                                // sideways log.
                                wanted(out, look, log, x, y, 0, false);
                            } else if (x == 1 && y == 0) {
                                // wrong block: dirt sits in the schematic's stone slot
                                out.add(SceneBlock.solid(Blocks.DIRT.defaultBlockState(), x, y, 0));
                                // With grow true the wanted stone is 0.05 larger per side, so it
                                // shows around the dirt.
                                wanted(out, look, stone, x, y, 0, true);
                            } else if (x == 2 && y == 0) {
                                // Cobblestone sits where WALL has no cell (x=2 below y=2), which
                                // is why the shapes mark it EXTRA.
                                out.add(SceneBlock.solid(Blocks.COBBLESTONE.defaultBlockState(), x, y, 0));
                            } else if (x == 2 && y == 1) {
                                // left empty
                            } else {
                                // Cell (2,1) falls through the chain with nothing drawn, matching
                                // WALL, which also leaves it out. Every other cell, including the
                                // pillar tops at y=2, is correct and drawn solid.
                                out.add(SceneBlock.solid(pillar ? log : stone, x, y, 0));
                            }
                        }
                    }
                    return out;
                }))
                .camera(-20f, 18f)
                .swinging(28f, 7000L)
                .zoom(1.3f)
                .activePoint(t -> (int) ((t / step) % 4))
                .shapes((t, facing) -> {
                    // Same index formula as the block frames and the active point, so the pulsing
                    // marker always matches the active kind.
                    int active = (int) ((t / step) % 4);
                    // WALL is the neighbour set and WALL_TOP the three ghost cells, so only their
                    // outer faces are outlined. A strength of 1 for inactive marks leaves the look
                    // unfaded in Marks.mark.
                    return new Marks(facing)
                            .bounds(0f, 0f, 0f, 5f, 3f, 1f)
                            .missing(WALL, WALL_TOP, 0f, 0f)
                            .mark(4, 1, 0, CellStatus.WRONG_STATE, active == 1 ? pulse(t) : 1f)
                            .mark(1, 0, 0, CellStatus.WRONG_BLOCK, active == 2 ? pulse(t) : 1f)
                            .mark(2, 0, 0, CellStatus.EXTRA, active == 3 ? pulse(t) : 1f)
                            .done();
                });
    }

    /** A strength between 0.35 and 1, cycling every 700 ms. */
    private static float pulse(long t) {
        // t % 700 = 175 gives sin = 1 and a strength of 1.0; 525 gives 0.35; 0 gives the midpoint
        // 0.675.
        return 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(2 * Math.PI * (t % 700) / 700.0));
    }

    /**
     * The wall as the schematic has it: 13 cells, since (2,0) and (2,1) are left out. Only the
     * positions are read, as neighbours for the outlines.
     */
    private static final List<Placed> WALL = new ArrayList<>();
    /**
     * Holds the same Placed objects as WALL for x 1..3 at y=2, the three cells drawn as ghosts.
     */
    private static final List<Placed> WALL_TOP = new ArrayList<>();
    static {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                if (x == 2 && y < 2) continue;
                Placed b = new Placed(Blocks.STONE_BRICKS.defaultBlockState(), x, y, 0);
                WALL.add(b);
                if (y == 2 && x > 0 && x < 4) WALL_TOP.add(b);
            }
        }
    }

    /**
     * Layer count: y runs 0..5, and layers() multiplies this by LAYER_STEP to get the build
     * length.
     */
    private static final int TOWER_H = 6;

    /** A 3x3 footprint with the middle column left open, stacked six layers high. */
    private static BlockState towerBlock(int x, int y, int z) {
        // Floor and roof are returned before the open-centre test, so these two layers keep their
        // middle cell: 9 cells each, 8 in each of layers 1 to 4, and 50 in all.
        if (y == 0) return Blocks.STONE_BRICKS.defaultBlockState();
        if (y == 5) return Blocks.DARK_OAK_PLANKS.defaultBlockState();
        boolean corner = (x == 0 || x == 2) && (z == 0 || z == 2);
        // null means no block here; layerCells drops these cells.
        if (x == 1 && z == 1) return null;
        // corner posts are logs
        if (corner) return Blocks.OAK_LOG.defaultBlockState();
        // Side cells alternate by height: planks on y 1 and 3, glass on y 2 and 4.
        return y % 2 == 0 ? Blocks.GLASS.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState();
    }

    // the build timeline, one layer after another from the bottom up
    private static final long LAYER_STEP = 1500L;
    /**
     * Within each 1500 ms layer step, the up key shows pressed for the first 260 ms, and blocks go
     * down between 450 and 1300 ms.
     */
    private static final long LAYER_KEY = 260L;
    private static final long LAYER_PLACE_FROM = 450L;
    private static final long LAYER_PLACE_TO = 1300L;

    /**
     * Builds the tower one layer at a time from the ground up, holds it, takes
     * it down again and loops. The overlay shows the slice keys and the mouse.
     */
    static SceneVisual layers() {
        // 6 x 1500 = 9000 ms of building, a 900 ms hold and a 960 ms teardown make a 10860 ms
        // loop.
        long build = TOWER_H * LAYER_STEP;
        long hold = 900L;
        long back = 960L;
        long loop = build + hold + back;
        return SceneVisual.of(
                new float[]{0f, -1f, 0f, 3f, 6f, 3f},
                onGround(-1, -1, 3, 3, t -> {
                    long at = t % loop;
                    if (at >= build) {
                        // hold the finished tower, then take it down layer by layer
                        int shown = at < build + hold ? TOWER_H
                                : TOWER_H - 1 - (int) ((at - build - hold) / 160L);
                        // During teardown, shown counts down from 5 to 0, one layer per 160 ms
                        // over the 960 ms. Math.max keeps it from going below 0, and current = -1
                        // draws the remaining layers solid with no ghosts.
                        return towerUpTo(Math.max(0, shown), -1, 0);
                    }
                    // The layer index equals the number of whole steps elapsed, so every layer
                    // below it is solid and this one mixes placed blocks with ghosts.
                    int layer = (int) (at / LAYER_STEP);
                    long in = at % LAYER_STEP;
                    return towerUpTo(layer, layer, layerPlaced(in, layerCells(layer).size()));
                }))
                .camera(-35f, 24f)
                .spinning(18f)
                .zoom(1.1f)
                .shapes((t, facing) -> {
                    Marks m = new Marks(facing)
                            .bounds(0f, 0f, 0f, 3f, TOWER_H, 3f);
                    long at = t % loop;
                    // Outlines appear only while building, for the unplaced cells of the current
                    // layer. The neighbour set is that layer alone, so each missing cell's top and
                    // bottom faces are always outlined, while sides shared within the layer are
                    // not.
                    if (at < build) {
                        int layer = (int) (at / LAYER_STEP);
                        List<Placed> cells = layerCells(layer);
                        m.missing(cells, cells.subList(layerPlaced(at % LAYER_STEP, cells.size()), cells.size()), 0f, 0f);
                    }
                    return m.done();
                })
                .activePoint(t -> {
                    long at = t % loop;
                    // After building, the result is -1 during the hold and 0, the slice-key point,
                    // during teardown.
                    if (at >= build) return at >= build + hold ? 0 : -1;
                    long in = at % LAYER_STEP;
                    // While building: 0 for the first 360 ms of each step (a little past the 260
                    // ms key press), 1 while blocks are placed, and -1 in between.
                    if (in < 360L) return 0;
                    return in >= LAYER_PLACE_FROM && in < LAYER_PLACE_TO ? 1 : -1;
                })
                .overlay((ctx, font, x, y, w, h, t) -> {
                    long at = t % loop;
                    long in = at % LAYER_STEP;
                    boolean up = at < build && in < LAYER_KEY;
                    // The down key shows pressed for the first 90 ms of each 160 ms teardown step,
                    // once for each layer removed.
                    boolean down = at >= build + hold && ((at - build - hold) % 160L) < 90L;
                    boolean placing = at < build && in >= LAYER_PLACE_FROM && in < LAYER_PLACE_TO;
                    // The up key is drawn 4 px in from the right edge. kx then moves left by the
                    // value keycap returns plus a 4 px gap, and the down key is drawn there.
                    int kx = x + w - 4;
                    kx -= PageArt.keycap(ctx, font, BuildprintClient.sliceUpKey(), kx, y + h - 4, up) + 4;
                    PageArt.keycap(ctx, font, BuildprintClient.sliceDownKey(), kx, y + h - 4, down);
                    PageArt.mouse(ctx, x + 5, y + h - 5,
                            placing ? OnboardingIcons.MOUSE_RIGHT : OnboardingIcons.MOUSE);
                });
    }

    // how quickly a layer's blocks go down within it
    private static int layerPlaced(long in, int cells) {
        // The +1 puts the first block down at exactly 450 ms. With 8 cells: 450 gives 1, 875 gives
        // 425 * 8 / 850 + 1 = 5, and 1299 gives 8. min caps the count, so the layer stays complete
        // until the step ends at 1500.
        return in < LAYER_PLACE_FROM ? 0
                : (int) Math.min(cells, (in - LAYER_PLACE_FROM) * cells / (LAYER_PLACE_TO - LAYER_PLACE_FROM) + 1);
    }

    private static List<Placed> layerCells(int layer) {
        // Built fresh on each call in z-then-x order. towerUpTo and the outlines both use this
        // order, so the first n entries are the placed ones.
        List<Placed> cells = new ArrayList<>();
        for (int z = 0; z < 3; z++) {
            for (int x = 0; x < 3; x++) {
                BlockState s = towerBlock(x, layer, z);
                if (s != null) cells.add(new Placed(s, x, layer, z));
            }
        }
        return cells;
    }

    /** Everything below the current layer is real blocks; {@code placed} of this one are too. */
    private static List<SceneBlock> towerUpTo(int solidBelow, int current, int placed) {
        List<SceneBlock> out = new ArrayList<>();
        for (int y = 0; y < solidBelow; y++) {
            for (Placed b : layerCells(y)) {
                out.add(SceneBlock.solid(b.state, b.x, b.y, b.z));
            }
        }
        // current < 0 returns only the solid layers below solidBelow.
        if (current < 0) return out;
        GhostStyle look = BuildprintGhosts.style();
        List<Placed> cells = layerCells(current);
        for (int i = 0; i < cells.size(); i++) {
            Placed b = cells.get(i);
            out.add(i < placed
                    ? SceneBlock.solid(b.state, b.x, b.y, b.z)
                    : ghost(look, b.state, b.x, b.y, b.z));
        }
        return out;
    }

    private static BlockState concrete(String colour) {
        // Looks up the block named colour + "_concrete" in the default namespace of the block
        // registry.
        return BuiltInRegistries.BLOCK
                .getValue(Identifier.withDefaultNamespace(colour + "_concrete"))
                .defaultBlockState();
    }

    /** 5x5 rows, top row first. "#" blocks are red concrete, "." are white. */
    private static final String[] HEART = {
            ".#.#.",
            "#####",
            "#####",
            ".###.",
            "..#.."
    };
    /**
     * Heart timeline in ms: the dirt is punched at 700 and the cobblestone at 1500, each shrinking
     * away over CLICK.
     */
    private static final long BREAK1 = 700L;
    private static final long BREAK2 = 1500L;
    private static final long CLICK = 260L;
    /**
     * Placing starts at 2300 with one cell every 190 ms for 25 cells, ending at 7050; an 1800 ms
     * hold then closes an 8850 ms loop.
     */
    private static final long PLACE_FROM = 2300L;
    private static final long PER_CELL = 190L;
    private static final long CELLS = 25L;
    private static final long PLACE_TO = PLACE_FROM + PER_CELL * CELLS;
    private static final long EASY_LOOP = PLACE_TO + 1800L;
    /**
     * Index 7 is row y=1, column x=2, a red cell (HEART[3] is ".###."). The marks use the same
     * position, (2,1,0).
     */
    private static final int WRONG_CELL = 7;

    /**
     * The heart is traced as ghosts, dirt sits in one of its cells and a
     * cobblestone block stands beside it. Both are broken first, then the
     * heart solidifies cell by cell.
     */
    static SceneVisual easyPlace() {
        BlockState red = concrete("red");
        BlockState white = concrete("white");
        return SceneVisual.of(
                new float[]{0f, -1f, 0f, 6f, 5f, 1f},
                onGround(-1, -1, 6, 1, t -> {
                    long at = t % EASY_LOOP;
                    GhostStyle look = BuildprintGhosts.style();
                    // One cell is placed at 2300 and three at 2680; the last cell appears at 2300
                    // + 24 * 190 = 6860.
                    int placed = at < PLACE_FROM ? 0 : (int) Math.min(CELLS, (at - PLACE_FROM) / PER_CELL + 1);
                    List<SceneBlock> out = new ArrayList<>();
                    for (int i = 0; i < CELLS; i++) {
                        // Cells run left to right from the bottom row upward, so HEART, written
                        // top row first, is read from its last string.
                        int y = i / 5;
                        int x = i % 5;
                        BlockState s = HEART[4 - y].charAt(x) == '#' ? red : white;
                        if (i < placed) {
                            out.add(SceneBlock.solid(s, x, y, 0));
                        } else if (i == WRONG_CELL && at < BREAK1 + CLICK) {
                            // the dirt in this cell is broken first; until then the wanted
                            // block is drawn around it
                            breaking(out, Blocks.DIRT.defaultBlockState(), x, y, 0, at, BREAK1);
                            // Before the punch, the wanted red concrete is grown around the dirt;
                            // while the dirt shrinks, a plain ghost is drawn instead.
                            if (at < BREAK1) {
                                wanted(out, look, s, x, y, 0, true);
                            } else {
                                out.add(ghost(look, s, x, y, 0));
                            }
                        } else {
                            out.add(ghost(look, s, x, y, 0));
                        }
                    }
                    // The cobblestone at x=5, just outside the heart, is drawn until its shrink
                    // ends at 1760 ms.
                    if (at < BREAK2 + CLICK) {
                        breaking(out, Blocks.COBBLESTONE.defaultBlockState(), 5, 0, 0, at, BREAK2);
                    }
                    return out;
                }))
                .camera(-18f, 12f)
                .swinging(24f, 8000L)
                .zoom(1.3f)
                .shapes((t, facing) -> {
                    long at = t % EASY_LOOP;
                    Marks m = new Marks(facing)
                            .bounds(0f, 0f, 0f, 6f, 5f, 1f);
                    // The wrong-block mark stays until the dirt is punched at 700, and the extra
                    // mark until the cobblestone is punched at 1500.
                    if (at < BREAK1) m.mark(2, 1, 0, CellStatus.WRONG_BLOCK, 1f);
                    if (at < BREAK2) m.mark(5, 0, 0, CellStatus.EXTRA, 1f);
                    int placed = at < PLACE_FROM ? 0 : (int) Math.min(CELLS, (at - PLACE_FROM) / PER_CELL + 1);
                    // Only positions are read from this list, so its all-white states do not
                    // affect the outlines.
                    List<Placed> heart = heartCells();
                    List<Placed> missing = new ArrayList<>();
                    for (int i = placed; i < CELLS; i++) {
                        // The dirt's cell gets no outline while the dirt still stands, since it
                        // already carries the wrong-block mark.
                        if (i != WRONG_CELL || at >= BREAK1) missing.add(heart.get(i));
                    }
                    return m.missing(heart, missing, 0f, 0f)
                            .done();
                })
                .activePoint(t -> {
                    long at = t % EASY_LOOP;
                    // Point 1 covers the breaking from 500 to 1960 ms and point 0 the placing from
                    // 2100 to 7050; each starts 200 ms before its action.
                    if (at >= BREAK1 - 200L && at < BREAK2 + CLICK + 200L) return 1;
                    return at >= PLACE_FROM - 200L && at < PLACE_TO ? 0 : -1;
                })
                .overlay((ctx, font, x, y, w, h, t) -> {
                    long at = t % EASY_LOOP;
                    // Left button during each 260 ms punch, right button while placing, the plain
                    // mouse otherwise.
                    boolean left = (at >= BREAK1 && at < BREAK1 + CLICK)
                            || (at >= BREAK2 && at < BREAK2 + CLICK);
                    boolean right = at >= PLACE_FROM && at < PLACE_TO;
                    PageArt.mouse(ctx, x + w - 5 - 18, y + h - 5,
                            left ? OnboardingIcons.MOUSE_LEFT
                            : right ? OnboardingIcons.MOUSE_RIGHT
                            : OnboardingIcons.MOUSE);
                });
    }

    private static List<Placed> heartCache;

    private static List<Placed> heartCells() {
        if (heartCache != null) return heartCache;
        List<Placed> out = new ArrayList<>(25);
        // Index i maps to x = i % 5 and y = i / 5, the same mapping easyPlace uses, so
        // heart.get(i) is cell i.
        for (int i = 0; i < CELLS; i++) {
            out.add(new Placed(concrete("white"), i % 5, i / 5, 0));
        }
        heartCache = out;
        return out;
    }

    /** A block that shrinks away for a moment after being punched. */
    private static void breaking(List<SceneBlock> out, BlockState s, int x, int y, int z, long at, long clickAt) {
        // The block is whole until the click, then shrinks linearly toward a 0.05 minimum over
        // CLICK ms while staying centred in its cell. 130 ms after the click the size is 0.5,
        // offset 0.25 on each axis.
        if (at < clickAt) {
            out.add(SceneBlock.solid(s, x, y, z));
            return;
        }
        float k = 1f - (at - clickAt) / (float) CLICK;
        float size = Math.max(0.05f, k);
        float off = (1f - size) / 2f;
        out.add(new SceneBlock(s, x + off, y + off, z + off, size, size, size, 255, 0, 0f));
    }

    /**
     * The house stands built while a ghost copy of it waits offset, slides
     * onto it, and then stays matched until the loop restarts.
     */
    static SceneVisual autoAlign(int activeWhileSliding) {
        long wait = 1100L;
        long slide = 1500L;
        long matched = 1700L;
        // 1100 + 1500 + 1700 = 4300 ms loop; the ghost copy starts 4 blocks away along x and 3
        // along z.
        long loop = wait + slide + matched;
        float dx = 4f;
        float dz = 3f;
        // x 0..9 and z 0..8 fit the house plus its starting offset of 4 and 3.
        return SceneVisual.of(
                new float[]{0f, -1f, 0f, 9f, 6f, 8f},
                onGround(-1, -1, 9, 8, t -> {
                    long at = t % loop;
                    List<Placed> blocks = houseBlocks();
                    GhostStyle look = BuildprintGhosts.style();
                    List<SceneBlock> out = new ArrayList<>(blocks.size() * 2);
                    // the built blocks are solid; the ghost copy slides onto them
                    for (Placed b : blocks) out.add(SceneBlock.solid(b.state, b.x, b.y, b.z));
                    float k = slid(at, wait, slide);
                    // At k >= 0.97 the offset is under 0.12 blocks in x and 0.09 in z, so the
                    // ghost copy is dropped and the house counts as matched. The shapes lambda
                    // uses the same cut-off.
                    if (k >= 0.97f) {
                        return out;
                    }
                    for (Placed b : blocks) {
                        // The offset shrinks as k grows. Halfway through the slide, k is 0.5, so
                        // the ghost sits 2 blocks along x and 1.5 along z from the house.
                        out.add(ghost(look, b.state,
                                b.x + dx * (1f - k), b.y, b.z + dz * (1f - k)));
                    }
                    return out;
                }))
                .camera(-40f, 26f)
                .swinging(14f, 9000L)
                .zoom(1.15f)
                .shapes((t, facing) -> {
                    float k = slid(t % loop, wait, slide);
                    float ox = dx * (1f - k);
                    float oz = dz * (1f - k);
                    Marks m = new Marks(facing)
                            // the bounds follow the ghost copy
                            .bounds(ox, 0f, oz, ox + 5f, 6f, oz + 5f);
                    if (k >= 0.97f) {
                        return m.done();
                    }
                    // Every house block counts as missing and the house is the neighbour set, so
                    // only the outer faces of the copy are outlined, shifted by the same offset.
                    return m.missing(houseBlocks(), houseBlocks(), ox, oz).done();
                })
                .activePoint(t -> {
                    long at = t % loop;
                    // activeWhileSliding is returned from 1100 ms until 400 ms after the slide
                    // ends at 2600, that is, until 3000; otherwise the result is -1.
                    return at >= wait && at < wait + slide + 400L ? activeWhileSliding : -1;
                });
    }

    /** Adds a grass floor under whatever the frames produce. */
    private static SceneVisual.Frames onGround(int x0, int z0, int x1, int z1, SceneVisual.Frames frames) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // The floor is built once for each onGround call. Each frame copies it into a new list
        // before appending the scene's blocks, so the floor is drawn first.
        List<SceneBlock> floor = new ArrayList<>();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                floor.add(SceneBlock.solid(grass, x, -1f, z));
            }
        }
        return t -> {
            List<SceneBlock> out = new ArrayList<>(floor);
            out.addAll(frames.at(t));
            return out;
        };
    }

    /** 0 while waiting, then ease-in-out up to 1. */
    private static float slid(long at, long wait, long slide) {
        // Before wait the result is 0; the fraction of the slide elapsed is then eased, and ease
        // clamps it to 1 once the slide ends.
        if (at < wait) return 0f;
        return ease((at - wait) / (float) slide);
    }

    private static float ease(float k) {
        k = Math.max(0f, Math.min(1f, k));
        // Clamped to 0..1, then smoothstep 3k^2 - 2k^3: 0.25 gives 0.15625 and 0.5 gives 0.5, with
        // zero slope at both ends.
        return k * k * (3f - 2f * k);
    }

    private static SceneBlock ghost(GhostStyle look, BlockState s, float x, float y, float z) {
        // Uses the given style's opacity, tint and shading; callers read the style once per frame
        // and pass it in.
        return SceneBlock.ghost(s, x, y, z, look.opacity(), look.tintRgb(), look.tintStrength(), look.shading());
    }

    private static final float WRONG_GROW = 0.05f;

    /**
     * The ghost a wrong block shares its cell with: the state the schematic
     * wants there. With {@code grow} it is enlarged by {@link #WRONG_GROW} on
     * every side, otherwise only by a tiny margin.
     */
    private static void wanted(List<SceneBlock> out, GhostStyle look, BlockState s,
                               int x, int y, int z, boolean grow) {
        // With grow the box is 1.1 wide and starts 0.05 below the cell corner on each axis;
        // without it the box is 1.003 wide.
        float g = grow ? WRONG_GROW : 0.0015f;
        float size = 1f + 2f * g;
        SceneBlock base = ghost(look, s, x, y, z);
        // Takes alpha, tint and flags from the plain ghost, so only size and position differ from
        // it.
        out.add(new SceneBlock(s, x - g, y - g, z - g, size, size, size,
                base.alpha(), base.tintRgb(), base.tint(), base.flags()));
    }

    /**
     * Collects the status marks and the missing-block outlines as scene boxes
     * and lines, drawn by the scene's own camera.
     */
    private static final class Marks implements StatusOverlay.Shapes {

        /**
         * Passed through to StatusOverlay.shapes along with each mark.
         */
        private final int facing;
        /**
         * Read once when Marks is created; null turns mark() into a no-op.
         */
        private final StatusOverlay.Look look = StatusOverlay.look();
        private final List<SceneBox> boxes = new ArrayList<>();
        private final List<SceneLine> lines = new ArrayList<>();

        /**
         * A new Marks is made for each shapes call, so its box and line lists never carry over
         * between frames.
         */
        Marks(int facing) {
            this.facing = facing;
        }

        Marks mark(int x, int y, int z, CellStatus st, float strength) {
            StatusOverlay.Mark m = StatusOverlay.mark(x, y, z, st);
            if (look == null || m == null) {
                return this;
            }
            // A faded look is used only below full strength.
            StatusOverlay.shapes(m, strength < 1f ? look.faded(strength) : look, facing, this);
            return this;
        }

        /** The missing-block outlines: only the faces with no neighbour in the build. */
        Marks missing(List<Placed> build, List<Placed> missing, float ox, float oz) {
            MissingOutlines.Look outline = MissingOutlines.look();
            // Nothing is outlined when there is no outline look, no missing cell, or a ghost style
            // with no opacity.
            if (outline == null || missing.isEmpty()
                    || BuildprintGhosts.style().opacity() <= 0) {
                return this;
            }
            // Build positions are packed as longs for the neighbour lookups below.
            Set<Long> blocks = new HashSet<>();
            for (Placed b : build) {
                blocks.add(net.minecraft.core.BlockPos.asLong(b.x, b.y, b.z));
            }
            List<PendingCells.Cell> cells = new ArrayList<>(missing.size());
            for (Placed b : missing) {
                // Face bits: 1 = -x, 2 = +x, 4 = -y, 8 = +y, 0x10 = -z, 0x20 = +z. For the house
                // peak at (2,5,2), only (2,4,2) is in the set, giving 0x3B.
                int f = 0;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x - 1, b.y, b.z))) f |= 1;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x + 1, b.y, b.z))) f |= 2;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x, b.y - 1, b.z))) f |= 4;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x, b.y + 1, b.z))) f |= 8;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x, b.y, b.z - 1))) f |= 0x10;
                if (!blocks.contains(net.minecraft.core.BlockPos.asLong(b.x, b.y, b.z + 1))) f |= 0x20;
                // A cell with neighbours on all six sides has no open face and is dropped.
                if (f != 0) cells.add(new PendingCells.Cell(b.x, b.y, b.z, f));
            }
            if (cells.isEmpty()) return this;
            // Line ends are shifted by ox and oz only; there is no y offset.
            MissingOutlines.lines(cells, (a, c) -> lines.add(new SceneLine(
                    (float) (a.x + ox), (float) a.y, (float) (a.z + oz), (float) (c.x + ox), (float) c.y, (float) (c.z + oz),
                    outline.argb(), outline.width(), false)));
            return this;
        }

        /** Outline plus interior, per the configured ghost style. */
        Marks bounds(float x0, float y0, float z0, float x1, float y1, float z1) {
            GhostStyle st = BuildprintGhosts.style();
            // Like the outlines, skipped when the ghost style has no opacity. 0x3F sets all six
            // face bits.
            if (st.opacity() <= 0) return this;
            boxes.add(new SceneBox(x0, y0, z0, x1, y1, z1,
                    st.outlineArgb(), 2f, st.fillArgb(), false, 0x3F));
            return this;
        }

        com.telrario.common.onboarding.scene.SceneShapes done() {
            // Wraps the collected boxes and lines, so call it after every mark, missing and bounds
            // call.
            return new com.telrario.common.onboarding.scene.SceneShapes(boxes, lines);
        }

        /** {@link StatusOverlay.Shapes}: capture in world coordinates. */
        @Override
        public void box(net.minecraft.world.phys.AABB b, int outlineArgb, float width,
                        int fillArgb, boolean onTop, int faces) {
            // Callback through which StatusOverlay.shapes fills this Marks; the box is stored in
            // world coordinates as floats.
            boxes.add(new SceneBox((float) b.minX, (float) b.minY, (float) b.minZ,
                    (float) b.maxX, (float) b.maxY, (float) b.maxZ,
                    outlineArgb, width, fillArgb, onTop, faces));
        }

        @Override
        public void line(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                         int argb, float width, boolean onTop, int faces) {
            // Callback for status-mark lines; the ends are stored as floats in world coordinates.
            lines.add(new SceneLine((float) a.x, (float) a.y, (float) a.z,
                    (float) b.x, (float) b.y, (float) b.z, argb, width, onTop));
        }
    }
}
