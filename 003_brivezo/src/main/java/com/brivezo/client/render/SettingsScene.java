/*
 * Builds the small fixed-camera preview for the settings panel. Each draw call paints a banded sky
 * backdrop, clips the panel to the scissor, hands a scene to PictureInPicture and then frames it
 * with a one-pixel black border. The scene stacks the real blocks, an optional translucent ghost
 * of the missing cells, and fills and lines for the status marks, missing-block outlines and
 * next-block highlight, plus the barrel's item label as an extra. Static state is shared across
 * calls: the registered flag, the real blocks built once, an LRU cache of ghosts and the lazily
 * built barrel item list. supported() stays false until registered() has been called.
 */
package com.brivezo.client.render;

import com.brivezo.client.contents.ContainerGlance;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.StatusDisplay;
import com.brivezo.schematic.compare.PendingCells;
import com.telrario.common.ghost.BlockListGhost;
import com.telrario.common.ghost.GhostScene;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.PictureInPicture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Settings panel preview: a small fixed-camera GhostScene with real blocks, the ghost
 * and the overlay effects. The container glance label is drawn into the same scene
 * through {@link GhostScene.Extra}.
 */
public final class SettingsScene {

    private SettingsScene() {}

    /** Marks the scene as available. */
    public static void registered() {
        registered = true;
    }

    /** True once {@link #registered()} has been called. */
    private static boolean registered;

    /**
     * Both conditions are needed: this class must have been registered and the ghost scene
     * renderer must report support.
     */
    public static boolean supported() {
        return registered && com.telrario.common.ghost.GhostScene.supported();
    }

    /** Panel height for a given width. */
    public static int height(int w) {
        // Height is 46% of the width, rounded and clamped to 40..150; e.g. w 200 gives 92, w 400
        // gives 184 which clamps to 150, and w 50 gives 23 which rises to 40.
        return Math.max(40, Math.min(150, Math.round(w * 0.46f)));
    }

    /**
     * These angles in degrees both build the view matrix for visibleFaces and are handed to the
     * scene, so the face mask follows any change to them.
     */
    private static final float YAW = -16f;
    private static final float PITCH = 24f;
    /**
     * Configured line widths are divided by this to become block units; e.g. a width of 2 becomes
     * about 0.021 blocks.
     */
    private static final float PIXELS_PER_BLOCK = 96f;

    /** Where each effect appears in the scene's block grid (x, y, z). */
    private static final int[] TURNED = {2, 0, -1};
    /**
     * Sits in the ground layer, on the stone-brick path, where real() swaps in cobblestone as the
     * wrong-block example.
     */
    private static final int[] WRONG = {3, -1, 0};
    /**
     * Cobblestone on top of the grass beside the path, used as the extra-block example.
     */
    private static final int[] EXTRA = {-1, 0, 1};
    /**
     * Matches the barrel placed in real(); the container label is positioned from these
     * coordinates.
     */
    private static final int[] BARREL = {4, 0, -1};

    /** Built lazily once item icons are ready; until then the barrel shows no label. */
    private static List<ItemStack> barrelWants;

    /**
     * Returns an empty list while item icons are not ready, which makes the label extra skip
     * drawing; once built, the list is kept for later calls.
     */
    private static List<ItemStack> barrelWants() {
        if (barrelWants == null) {
            if (!com.telrario.common.ui.BlockIcons.itemsReady()) return List.of();
            barrelWants = List.of(new ItemStack(Items.BREAD), new ItemStack(Items.TORCH),
                    new ItemStack(Items.OAK_SAPLING), new ItemStack(Items.IRON_INGOT));
        }
        return barrelWants;
    }

    /** Whether the cell is one of the scene's missing blocks. */
    private static boolean missing(int x, int y, int z) {
        for (int[] cell : MISSING) if (cell[0] == x && cell[1] == y && cell[2] == z) return true;
        return false;
    }

    /**
     * Two holes in the path at x 5 and a three-block column at x 5, z -1, y 0..2; real() leaves
     * these cells empty and the ghost fills them.
     */
    private static final int[][] MISSING = {
            {5, -1, 0}, {5, -1, 1}, {5, 0, -1}, {5, 1, -1}, {5, 2, -1}};
    /**
     * The first missing cell, (5, -1, 0), is the one the next-block highlight points at.
     */
    private static final int[] NEXT = MISSING[0];
    /** The scene's block bounds in block units (minX,minY,minZ,maxX,maxY,maxZ). */
    private static final float[] BOUNDS = new float[]{-1.2f, -0.3f, -1.2f, 6.2f, 2.6f, 1.6f};

    /**
     * Built on first use by real() and then reused for every later scene.
     */
    private static BlockListGhost real;
    /** Ghosts cached by style and reach, keeping the six most recently used. */
    private static final Map<String, BlockListGhost> GHOSTS =
            new LinkedHashMap<>(8, 0.75f, true) {
                // With access order enabled, adding a seventh key evicts the least recently used
                // ghost, keeping at most six.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BlockListGhost> eldest) {
                    return size() > 6;
                }
            };

    /**
     * Lays a 22 by 13 ground layer at y -1 for x -8..13, z -6..6: stone bricks on the path (z 0 or
     * 1, x 0..5), grass elsewhere. The two missing path cells get dirt one block lower instead,
     * leaving visible holes.
     */
    private static BlockListGhost real() {
        if (real == null) {
            // Insertion order keeps the position and state lists aligned by index; a later put on
            // the same position replaces the state but keeps its original place.
            java.util.Map<BlockPos, BlockState> at = new java.util.LinkedHashMap<>();
            for (int x = -8; x <= 13; x++) {
                for (int z = -6; z <= 6; z++) {
                    boolean path = (z == 0 || z == 1) && x >= 0 && x <= 5;
                    if (missing(x, -1, z)) {
                        at.put(new BlockPos(x, -2, z), Blocks.DIRT.defaultBlockState());
                    } else {
                        at.put(new BlockPos(x, -1, z), path
                                ? Blocks.STONE_BRICKS.defaultBlockState()
                                : Blocks.GRASS_BLOCK.defaultBlockState());
                    }
                }
            }
            // Replaces the path's stone bricks at (3, -1, 0) with cobblestone.
            at.put(new BlockPos(WRONG[0], WRONG[1], WRONG[2]), Blocks.COBBLESTONE.defaultBlockState());
            at.put(new BlockPos(0, 0, -1), Blocks.OAK_LOG.defaultBlockState());
            at.put(new BlockPos(0, 1, -1), Blocks.OAK_LOG.defaultBlockState());
            at.put(new BlockPos(0, 2, -1), Blocks.LANTERN.defaultBlockState());
            for (int x = 1; x <= 3; x++) {
                // The stairs at x 1..3 face north except x 2, which faces east as the wrong-state
                // example.
                Direction facing = x == TURNED[0] ? Direction.EAST : Direction.NORTH;
                at.put(new BlockPos(x, 0, -1), Blocks.OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, facing));
            }
            at.put(new BlockPos(4, 0, -1), Blocks.BARREL.defaultBlockState());
            at.put(new BlockPos(4, 1, -1), Blocks.POTTED_POPPY.defaultBlockState());
            at.put(new BlockPos(EXTRA[0], EXTRA[1], EXTRA[2]), Blocks.COBBLESTONE.defaultBlockState());
            real = new BlockListGhost("buildprint:settings/real", BlockPos.ZERO,
                    new ArrayList<>(at.keySet()), new ArrayList<>(at.values()),
                    new com.telrario.common.ghost.GhostStyle(100, 0, 0f, true, true, 0, 0));
        }
        return real;
    }

    /**
     * Copies tint, strength, shading, occlusion culling and see-through from the configured style
     * with a fixed 100 and two zeros. Its string plus "@" and reachX forms the cache key, so a
     * style or reach change builds a new ghost. Transparency is applied later by the layer alpha.
     */
    private static BlockListGhost ghost(BuildprintConfig cfg, int reachX) {
        com.telrario.common.ghost.GhostStyle style = BuildprintGhosts.style(cfg);
        com.telrario.common.ghost.GhostStyle key = new com.telrario.common.ghost.GhostStyle(
                100, style.tintRgb(), style.tintStrength(), style.shading(),
                style.occlusionCulling(), 0, 0, style.seeThrough());
        return GHOSTS.computeIfAbsent(key + "@" + reachX, k -> {
            // Missing cells within reach: stone bricks below the step level, oak logs
            // up to y 1, a lantern above.
            java.util.List<BlockPos> at = new java.util.ArrayList<>();
            java.util.List<BlockState> states = new java.util.ArrayList<>();
            for (int[] c : MISSING) {
                // With reachX at Integer.MIN_VALUE all five cells pass; with reachX 6 none do.
                if (c[0] >= reachX) {
                    at.add(new BlockPos(c[0], c[1], c[2]));
                    // Picks the block by height to match the column at x 0: (5, -1, 0) becomes
                    // stone bricks, (5, 0, -1) and (5, 1, -1) oak logs, and (5, 2, -1) a lantern.
                    states.add(c[1] < 0 ? Blocks.STONE_BRICKS.defaultBlockState()
                            : c[1] <= 1 ? Blocks.OAK_LOG.defaultBlockState() : Blocks.LANTERN.defaultBlockState());
                }
            }
            // The id ends in "all" when no reach limit applies, otherwise in the reach value.
            return new BlockListGhost("buildprint:settings/ghost/" + (reachX == Integer.MIN_VALUE ? "all" : reachX),
                    BlockPos.ZERO, at, states, key);
        });
    }

    /** Which group of effects to render. */
    public enum Part {
        /**
         * Every effect group; only ALL draws the next-block highlight.
         */
        ALL,
        /** Status marks + container tag only. */
        MARKS,
        /** Universal ghost only (no overlay effects). */
        GHOST,
        /** Missing-block outlines only. */
        MISSING
    }

    public static void draw(Gfx ctx, int x, int y, int w, ScreenRectangle scissor,
                            BuildprintConfig cfg, Part part) {
        // Integer.MIN_VALUE as reach excludes no cell, since every x is at least that.
        draw(ctx, x, y, w, scissor, cfg, part, Integer.MIN_VALUE);
    }

    /**
     * @param reachX only cells at x >= reachX show ghost blocks and overlay effects.
     */
    public static void draw(Gfx ctx, int x, int y, int w, ScreenRectangle scissor,
                            BuildprintConfig cfg, Part part, int reachX) {
        draw(ctx, x, y, w, height(w), scissor, cfg, part, reachX);
    }

    /** Default height for live-world tabs. */
    public static int liveHeight(int w) {
        // 30% of the width, rounded and clamped to 50..110; e.g. w 300 gives 90.
        return Math.max(50, Math.min(110, Math.round(w * 0.30f)));
    }

    /** Draws the scene into an explicit height. */
    public static void draw(Gfx ctx, int x, int y, int w, int h, ScreenRectangle scissor,
                            BuildprintConfig cfg, Part part, int reachX) {
        // Backdrop: a banded sky gradient.
        final int bands = 8;
        // Eight bands blend from the darker top color to the lighter bottom one; integer division
        // makes the last band end exactly at y + h, e.g. for h 92 band 0 covers 0..11 and band 7
        // covers 80..92.
        for (int i = 0; i < bands; i++) {
            float t = i / (float) (bands - 1);
            ctx.fill(x, y + (h * i) / bands, x + w, y + (h * (i + 1)) / bands,
                    mix(0xFF6F9BD6, 0xFFB9D3EE, t));
        }

        // A null result means the panel lies wholly outside the scissor; the scene is then skipped
        // while the backdrop and frame are still drawn.
        ScreenRectangle shown = scissor == null ? new ScreenRectangle(x, y, w, h)
                : new ScreenRectangle(x, y, w, h).intersection(scissor);
        if (shown != null) {
            PictureInPicture.submit(ctx, new GhostScene.State(
                    x, y, x + w, y + h, shown, scene(cfg, part, reachX)));
        }
        // The frame is drawn after the scene is submitted.
        ctx.fill(x, y, x + w, y + 1, 0xFF000000);
        ctx.fill(x, y + h - 1, x + w, y + h, 0xFF000000);
        ctx.fill(x, y, x + 1, y + h, 0xFF000000);
        ctx.fill(x + w - 1, y, x + w, y + h, 0xFF000000);
    }

    private static GhostScene.Scene scene(BuildprintConfig cfg, Part part, int reachX) {
        java.util.List<GhostScene.Layer> layers = new java.util.ArrayList<>();
        // The real blocks always go in at full alpha as the first layer.
        layers.add(new GhostScene.Layer(real(), 255, false, at(real())));
        // ghostOpacity is clamped to 0..100 and mapped to 0..255; e.g. 40 gives 102, and 0 leaves
        // the ghost layer out.
        int ghostAlpha = Math.round(255 * Math.max(0, Math.min(100, cfg.ghostOpacity)) / 100f);
        BlockListGhost gh = ghost(cfg, reachX);
        if (ghostAlpha > 0 && gh.width() > 0) {
            layers.add(new GhostScene.Layer(gh, ghostAlpha, true, at(gh)));
        }

        java.util.List<GhostScene.Fill> fills = new java.util.ArrayList<>();
        java.util.List<GhostScene.Line> lines = new java.util.ArrayList<>();
        // Pitch then yaw, the same angles the scene gets; this matrix is only used to work out
        // which box faces are drawn.
        org.joml.Matrix4f view = new org.joml.Matrix4f()
                .rotateX((float) Math.toRadians(PITCH)).rotateY((float) Math.toRadians(YAW));
        int front = visibleFaces(view);
        if (part == Part.ALL || part == Part.MARKS) marks(cfg, front, reachX, fills, lines);
        if (part == Part.ALL || part == Part.MISSING) {
            if (cfg.missingOutlines) missing(cfg, reachX, lines);
        }
        // The highlight needs ALL, the setting on, and the next cell within reach.
        if (part == Part.ALL && cfg.highlightNextBlock && NEXT[0] >= reachX) next(cfg, front, lines);

        java.util.List<GhostScene.Extra> extras = new java.util.ArrayList<>();
        // The label needs both container settings on and a part that includes marks.
        if (cfg.containerContents && cfg.containerGlance && (part == Part.ALL || part == Part.MARKS)) {
            extras.add((pose, sub) -> {
                java.util.List<ItemStack> barrel = barrelWants();
                if (barrel.isEmpty()) {
                    return;
                }
                pose.pushPose();
                // Label just in front of the barrel's +z face.
                pose.translate(BARREL[0] + 0.5, BARREL[1] + 0.5, BARREL[2] + 1.02);
                ContainerGlance.label(pose, sub, barrel,
                        false, 1.0f, 1.0f);
                pose.popPose();
            });
        }
        return new GhostScene.Scene(layers, fills, lines, YAW, PITCH, BOUNDS, extras);
    }

    /**
     * The status marks, built by StatusOverlay with the configured colors, patterns,
     * border width and opacity.
     */
    private static void marks(BuildprintConfig cfg, int front, int reachX,
                              java.util.List<GhostScene.Fill> fills, java.util.List<GhostScene.Line> lines) {
        // Nothing is drawn when status display is OFF.
        if (cfg.statusDisplay == StatusDisplay.OFF) return;
        // TINT caps faces at 102 of 255, other modes at 255, before overlayOpacity scales the
        // value as a percent; e.g. TINT at 50% gives 51.
        int faceAlpha = cfg.statusDisplay == StatusDisplay.TINT ? 102 : 255;
        int alpha = Math.max(0, Math.min(255, faceAlpha * cfg.overlayOpacity / 100));
        if (alpha == 0) return;
        StatusOverlay.Look look = new StatusOverlay.Look(
                cfg.statusDisplay, cfg.overlayBorderWidth, alpha, cfg.statusThroughBlocks);
        // Turns the overlay's boxes and lines into scene fills and lines; a fill or outline is
        // emitted only when its alpha byte is non-zero, and widths are divided by
        // PIXELS_PER_BLOCK.
        StatusOverlay.Shapes sink = new StatusOverlay.Shapes() {
            @Override
            public void box(net.minecraft.world.phys.AABB box, int outlineArgb,
                            float lineWidthMm, int fillArgb, boolean seeThrough, int faces) {
                if ((fillArgb >>> 24) != 0) boxFaces(box, faces, fillArgb, fills);
                if ((outlineArgb >>> 24) != 0) boxEdges(box, faces, outlineArgb, lineWidthMm / PIXELS_PER_BLOCK, lines);
            }

            @Override
            public void line(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                             int argb, float lineWidthMm, boolean seeThrough, int depth) {
                lines.add(new GhostScene.Line(v(a), v(b), argb, lineWidthMm / PIXELS_PER_BLOCK));
            }
        };
        // Each mark shows only within reach.
        if (TURNED[0] >= reachX)
            StatusOverlay.shapes(new StatusOverlay.Mark(TURNED[0], TURNED[1], TURNED[2],
                    cfg.statusColorWrongState, StatusOverlay.Pattern.DASHED), look, front, sink);
        // Each mark keeps its own color and pattern: dashed for the turned stairs, solid for the
        // wrong block, dotted for the extra block.
        if (WRONG[0] >= reachX)
            StatusOverlay.shapes(new StatusOverlay.Mark(WRONG[0], WRONG[1], WRONG[2],
                    cfg.statusColorWrongBlock, StatusOverlay.Pattern.SOLID), look, front, sink);
        if (EXTRA[0] >= reachX)
            StatusOverlay.shapes(new StatusOverlay.Mark(EXTRA[0], EXTRA[1], EXTRA[2],
                    cfg.statusColorExtra, StatusOverlay.Pattern.DOTTED), look, front, sink);
    }

    /** The missing-block outlines, generated by {@link MissingOutlines} from the cells within reach. */
    private static void missing(BuildprintConfig cfg, int reachX, java.util.List<GhostScene.Line> lines) {
        // Opacity as a percent becomes the alpha byte over the configured RGB; e.g. 50 gives 127,
        // alpha 0x7F.
        int argb = (cfg.missingOutlineOpacity * 255 / 100) << 24 | (cfg.missingOutlineColor & 0xFFFFFF);
        float thickness = cfg.missingOutlineWidth / PIXELS_PER_BLOCK;
        java.util.List<PendingCells.Cell> cells = new java.util.ArrayList<>();
        for (int[] cell : MISSING) {
            // Each missing cell within reach goes in with its exposed-face mask so MissingOutlines
            // can outline it.
            if (cell[0] >= reachX) cells.add(new PendingCells.Cell(cell[0], cell[1], cell[2], outerFaces(cell)));
        }
        MissingOutlines.lines(cells, (a, b) -> lines.add(new GhostScene.Line(
                v(a), v(b), argb, thickness)));
    }

    /**
     * The next-block highlight: an opaque frame just around the next missing block plus
     * a half-transparent column rising from it, in the configured color.
     */
    private static void next(BuildprintConfig cfg, int front, java.util.List<GhostScene.Line> lines) {
        // The box grows by 0.01 on every side so the frame sits just outside the block. Only edges
        // of camera-facing faces are drawn. The column runs from the cell's y up to BOUNDS[4] + 8,
        // 10.6, at alpha 0x80.
        int rgb = NextBlockHint.rgb(cfg);
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                NEXT[0] - 0.01, NEXT[1] - 0.01, NEXT[2] - 0.01,
                NEXT[0] + 1.01, NEXT[1] + 1.01, NEXT[2] + 1.01);
        boxEdges(box, front, 0xFF000000 | rgb, 0.0625f, lines);
        double cx = NEXT[0] + 0.5, cz = NEXT[2] + 0.5;
        lines.add(new GhostScene.Line(v(new net.minecraft.world.phys.Vec3(cx, NEXT[1], cz)),
                v(new net.minecraft.world.phys.Vec3(cx, BOUNDS[4] + 8.0f, cz)), 0x80000000 | rgb, 0.0625f));
    }

    // The missing cells' exposed faces, bits -x, +x, -y, +y, -z, +z.
    private static int outerFaces(int[] cell) {
        // A face bit is set when the neighbour across it is not solid; e.g. (5, -1, 0) has solid
        // ground at -x, +x and -z and the missing cell (5, -1, 1) at +z, so only -y and +y are
        // set, giving 12.
        int f = 0;
        if (!solid(cell[0] - 1, cell[1], cell[2])) f |= 1;
        if (!solid(cell[0] + 1, cell[1], cell[2])) f |= 1 << 1;
        if (!solid(cell[0], cell[1] - 1, cell[2])) f |= 1 << 2;
        if (!solid(cell[0], cell[1] + 1, cell[2])) f |= 1 << 3;
        if (!solid(cell[0], cell[1], cell[2] - 1)) f |= 1 << 4;
        if (!solid(cell[0], cell[1], cell[2] + 1)) f |= 1 << 5;
        return f;
    }

    /** Solid for outline purposes: the missing cells, the platform layer and the columns at x 0 and 5. */
    private static boolean solid(int x, int y, int z) {
        // Missing cells count as solid, so faces shared between two missing cells stay unset.
        if (missing(x, y, z)) return true;
        // The whole ground layer at y -1 is solid, including the path cells.
        if (y == -1) return x >= -8 && x <= 13 && z >= -6 && z <= 6;
        if ((x == 0 || x == 5) && z == -1 && y >= 0 && y <= 1) return true;
        return false;
    }

    /**
     * Which faces the camera sees: those whose rotated normal points the same way
     * along z as the rotated up vector.
     */
    private static int visibleFaces(org.joml.Matrix4f view) {
        // The face bits run -y, +y, -z, +z, -x, +x. The |z| > 0.001 test drops faces seen edge-on.
        // For the fixed angles the rotated up has positive z, and the top, +z and +x faces pass,
        // giving mask 42.
        org.joml.Vector3f up = view.transformDirection(new org.joml.Vector3f(0, 1, 0));
        float towardEye = Math.signum(up.z);
        int[][] normals = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        int mask = 0;
        for (int f = 0; f < 6; f++) {
            org.joml.Vector3f n = view.transformDirection(
                    new org.joml.Vector3f(normals[f][0], normals[f][1], normals[f][2]));
            if (Math.signum(n.z) == towardEye && Math.abs(n.z) > 0.001f) mask |= 1 << f;
        }
        return mask;
    }

    /** The twelve edges of a box as corner pairs (corner index bits: x = 1, y = 2, z = 4). */
    private static final int[][] EDGES = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}};

    /** The two outward faces an edge belongs to as a mask, same bit order as the facing masks. */
    private static int edgeFaces(int[] edge) {
        // Edge {0, 1} changes only x, so its ends share y 0 and z 0: it lies on -y and -z, giving
        // 5.
        int mask = 0, a = edge[0], b = edge[1];
        // Endpoints equal on an axis put the edge on that axis' min or max face:
        // faces -y/+y = 1/2, -z/+z = 4/8, -x/+x = 16/32.
        if ((a & 1) == (b & 1)) mask |= (a & 1) == 0 ? 16 : 32;
        if ((a & 2) == (b & 2)) mask |= (a & 2) == 0 ? 1 : 2;
        if ((a & 4) == (b & 4)) mask |= (a & 4) == 0 ? 4 : 8;
        return mask;
    }

    /**
     * Adds one four-corner fill per face bit set in the mask, using the same bit order as the
     * facing masks.
     */
    private static void boxFaces(net.minecraft.world.phys.AABB b, int faces, int argb,
                                 java.util.List<GhostScene.Fill> out) {
        float x0 = (float) b.minX, y0 = (float) b.minY, z0 = (float) b.minZ;
        float x1 = (float) b.maxX, y1 = (float) b.maxY, z1 = (float) b.maxZ;
        if ((faces & 1) != 0) out.add(fill(x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, argb));
        if ((faces & 2) != 0) out.add(fill(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, argb));
        if ((faces & 4) != 0) out.add(fill(x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, argb));
        if ((faces & 8) != 0) out.add(fill(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, argb));
        if ((faces & 16) != 0) out.add(fill(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, argb));
        if ((faces & 32) != 0) out.add(fill(x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, argb));
    }

    /**
     * An edge is drawn when either of its two faces is in the mask; with mask 42, only the three
     * edges lying between two of -y, -z and -x are skipped, so nine are drawn.
     */
    private static void boxEdges(net.minecraft.world.phys.AABB b, int faces, int argb, float width,
                                 java.util.List<GhostScene.Line> out) {
        for (int[] edge : EDGES) {
            if ((edgeFaces(edge) & faces) == 0) continue;
            out.add(new GhostScene.Line(corner(b, edge[0]), corner(b, edge[1]), argb, width));
        }
    }

    /**
     * Each bit picks max over min on its axis; e.g. 5 gives max x, min y, max z.
     */
    private static org.joml.Vector3f corner(net.minecraft.world.phys.AABB b, int bits) {
        return new org.joml.Vector3f((float) ((bits & 1) == 0 ? b.minX : b.maxX),
                (float) ((bits & 2) == 0 ? b.minY : b.maxY),
                (float) ((bits & 4) == 0 ? b.minZ : b.maxZ));
    }

    private static GhostScene.Fill fill(float ax, float ay, float az, float bx, float by, float bz,
                                        float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        return new GhostScene.Fill(new org.joml.Vector3f(ax, ay, az), new org.joml.Vector3f(bx, by, bz),
                new org.joml.Vector3f(cx, cy, cz), new org.joml.Vector3f(dx, dy, dz), argb);
    }

    private static org.joml.Vector3f at(com.telrario.common.ghost.BlockListGhost gh) {
        return new org.joml.Vector3f(gh.origin().getX(), gh.origin().getY(), gh.origin().getZ());
    }

    private static org.joml.Vector3f v(net.minecraft.world.phys.Vec3 p) {
        return new org.joml.Vector3f((float) p.x, (float) p.y, (float) p.z);
    }

    /**
     * Interpolates each channel linearly and truncates; e.g. red from 0x6F to 0xB9 at t 0.5 gives
     * 148. Alpha is always forced to 0xFF.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = (int) (((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }
}
