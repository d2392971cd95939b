/*
 * Describes, as a HUD card, how the block the player is aiming at differs from a visible loaded
 * schematic. aim() walks a voxel ray from the camera with raycast, maps the hit to a schematic
 * cell with locate, and describe picks one finding in a fixed order: extra block, liquid, missing,
 * wrong state, wrong block, or, for a correct cell, sign text, decorated look, copycat material
 * and then container contents. The finding becomes a Readout of coloured lines, optional sign
 * columns and an optional slot grid, and card turns that into a Card. render draws it unless
 * drawnInPanel says another panel already drew it this frame, and cardAt lets cardShowing report a
 * recent card for 150 ms.
 */
package com.brivezo.client.render;

import com.brivezo.client.BlockLooks;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.assist.DataBlocks;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.contents.ContainerGuide;
import com.brivezo.client.contents.ContainerTargets;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.ContainerContents;
import com.brivezo.schematic.compare.CopycatMaterials;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.LiquidCells;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SignTextDiff;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.hud.Card;
import com.telrario.common.ui.hud.HudCorner;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * "What is this block?" — an info card rendered as a HUD panel ({@link #PANEL})
 * describing the build block the player is aiming at: a missing block, an extra
 * block, a wrong block or a wrong block state, plus sign text, decorated look,
 * copycat material and container contents findings.
 */
public final class LookAtInfoHud {
    /**
     * Colours are ARGB ints with full alpha; HAVE and RED hold the same value, so current values
     * and red text look alike.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GRAY  = 0xFFA0A0A0;
    private static final int HAVE  = 0xFFFF8080; // current / wrong value
    private static final int WANT  = 0xFF7FD17F; // wanted value
    private static final int AMBER = 0xFFE6C07F;
    private static final int RED   = 0xFFFF8080;
    private static final int BLUE  = 0xFF7FB2E0; // missing block

    /**
     * Properties that together make up a block's orientation. A mismatch confined
     * to these reads as "wrong direction" rather than a generic wrong state.
     */
    private static final Set<String> DIR_PROPS =
            Set.of("facing", "rotation", "axis", "orientation");
    /**
     * Cache of the desired sign text at each schematic cell (keyed "x:y:z").
     * Cleared when a different schematic is looked at.
     */
    private static final Map<String, SignTextDiff.Face[]> SIGN_WANT = new ConcurrentHashMap<>();
    /** The schematic whose cells are cached in {@link #SIGN_WANT}. */
    private static WeakReference<Schematic> signsOf = new WeakReference<>(null);
    /** Negative-cache sentinel: this cell has no wanted sign text. */
    private static final SignTextDiff.Face[] NO_SIGN = new SignTextDiff.Face[0];
    /** Set when the card was already drawn inside another panel this frame. */
    static boolean drawnInPanel;

    private LookAtInfoHud() {}

    /** One card line: an optional leading item icon and its coloured spans. */
    private record Span(String text, int color) {}
    /**
     * A null icon means the line has no leading item; blockLine stores null when its icon stack is
     * empty.
     */
    private record Line(ItemStack icon, List<Span> spans) {}

    /**
     * The readout for one aimed build cell.
     *
     * @param accent    the card's accent colour
     * @param lines     the card's rows, in display order
     * @param signs     the desired sign text on a sign-text finding, else {@code null}
     * @param grid      the wanted container grid, or {@code null}
     * @param signWrong bit mask of the sign parts that need a fix
     */
    record Readout(int accent, List<Line> lines, SignTextDiff.Face[] signs, Grid grid,
                   int signWrong) {
        /**
         * Shorthand for a card with no container grid and an empty sign-wrong mask.
         */
        Readout(int accent, List<Line> lines, SignTextDiff.Face[] signs) {
            this(accent, lines, signs, null, 0);
        }

        /**
         * Shorthand for a card that may carry a container grid but has no sign-wrong bits.
         */
        Readout(int accent, List<Line> lines, SignTextDiff.Face[] signs, Grid grid) {
            this(accent, lines, signs, grid, 0);
        }
    }

    /** Wanted container slots laid out in {@code columns} columns, with a mask of wrong slots. */
    private record Grid(ItemStack[] slots, boolean[] locked, int columns, long wrongMask) {
        /**
         * Ceiling division: 27 slots in 9 columns gives (27 + 8) / 9 = 3 rows, and 5 slots in 3
         * columns gives 7 / 3 = 2 rows, the last one partly filled.
         */
        int rows() {
            return (slots.length + columns - 1) / columns;
        }
    }

    /**
     * lx, ly and lz are schematic-local coordinates after the placement has been undone; ref is
     * the schematic block at that cell and may be air.
     */
    public record Located(LoadedSchematic loaded, int lx, int ly, int lz, BlockStateRef ref) {}

    /** HUD pass: draws {@link #PANEL} unless the card was already drawn in a panel this frame. */
    public static void render(Gfx ctx) {
        // A muted overlay returns before drawnInPanel is read, so a flag set during a muted frame
        // stays set and still suppresses the next standalone draw.
        if (OverlayMute.muted()) return;
        // Reading and clearing the flag together means one setting skips exactly one standalone
        // draw; the embedding panel has to set it again every frame.
        boolean consumed = drawnInPanel;
        drawnInPanel = false;
        if (consumed) return;
        if (EditorMode.isActive()) return;
        if (CraftHelp.showing()) return;
        Minecraft mc = Minecraft.getInstance();
        // The aim and the diff run afresh on every HUD frame; nothing is kept between frames
        // except the sign cache and cardAt.
        Readout readout = probe();
        if (readout != null) drawStandalone(ctx, mc, readout);
    }

    /**
     * The {@link Readout} for the build cell the player is aiming at right now,
     * or {@code null} when there is nothing to show.
     */
    static Readout probe() {
        // A thin wrapper over aim() for callers that do not need the build the readout came from.
        Aimed aimed = aim();
        return aimed == null ? null : aimed.readout();
    }

    /** One aimed build cell plus the build that produced its readout. */
    record Aimed(Readout readout, LoadedSchematic build) {}

    /** The shared aim + diff; {@code null} when nothing is to be shown. */
    static Aimed aim() {
        // Either the look-at setting or holding the peek key enables aiming; info gates every diff
        // finding, while peek alone can only reach the container contents card.
        boolean info = ConfigManager.get().lookAtInfo;
        boolean peek = peekHeld();
        if (!info && !peek) return null;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return null;
        Level level = mc.level;
        // The dimension id string is matched against each schematic's dimension in locate.
        String dim = level.dimension().identifier().toString();
        // The ray starts at the camera, which can sit away from the player's eye, for example in
        // third person, while the reach test below uses the eye.
        Vec3 eye = WorldRender.camera().position();
        Vec3 dir = mc.player.getViewVector(1.0F).normalize();
        double range = mc.player.blockInteractionRange();
        Vec3 playerEye = mc.player.getEyePosition();

        // March from the camera, but only name blocks within reach of the player's eye.
        BlockPos target = raycast(level, dim, eye, dir, range + eye.distanceTo(playerEye));
        if (target == null || !withinReach(playerEye, target, range)) return null;
        // The hit may lie outside every visible build, in which case loc is null and describe
        // returns null.
        Located loc = locate(dim, target);

        Readout readout = describe(level, dim, target, loc, info, peek);
        if (readout == null) return null;

        // The timestamp is written only when a readout exists, so cardShowing stays false while
        // the player looks at blocks that yield no card.
        cardAt = System.nanoTime();
        return new Aimed(readout, loc.loaded());
    }

    /**
     * The text the card would show for the block at {@code pos}, lines joined
     * with {@code \n}, or {@code null} when no card applies.
     */
    public static String cardText(BlockPos pos) {
        // Uses info on and peek off, so a contents card appears here only when its state is not
        // MATCHED.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Readout r = describe(mc.level, mc.level.dimension().identifier().toString(), pos, true, false);
        if (r == null) return null;
        // Icons and colours are dropped; the spans of one line are concatenated with no separator,
        // and newlines go only between lines.
        StringBuilder out = new StringBuilder();
        for (Line line : r.lines()) {
            if (!out.isEmpty()) out.append('\n');
            for (Span s : line.spans()) out.append(s.text());
        }
        return out.toString();
    }

    /** When a readout card was last shown for the looked-at cell. */
    private static volatile long cardAt = Long.MIN_VALUE / 2;
    /** How long after the card was last shown it still counts as showing. */
    private static final long CARD_NANOS = 150_000_000L;
    /**
     * At most this many sign fix lines are listed, followed by a count of the rest.
     */
    private static final int SIGN_FIXES_SHOWN = 5;
    /**
     * Sign text longer than this is cut to this many characters including the trailing ellipsis.
     */
    private static final int SIGN_TEXT_MAX = 20;
    /**
     * The last three values are spacing handed to Card.space and Card.columns for the sign columns
     * and the slot grid.
     */
    private static final int SIGN_GAP = 4;
    private static final int COL_GAP = 16;
    private static final int GRID_GAP = 3;

    /** True while a readout card is currently shown for the looked-at cell. */
    public static boolean cardShowing() {
        // Compares elapsed nanoseconds since the last readout against CARD_NANOS, so it stays true
        // for up to 150 ms after aim() last produced a card.
        return System.nanoTime() - cardAt < CARD_NANOS;
    }

    /** True while the Peek-contents key is held and container contents are enabled. */
    static boolean peekHeld() {
        // With container contents switched off the peek key has no effect at all.
        if (!ConfigManager.get().containerContents) return false;
        KeyMapping key = BuildprintClient.peekContentsKey();
        // A null key mapping counts as not held.
        return key != null && key.isDown();
    }

    /**
     * True when the closest point of the block's cube is within {@code range}
     * of the eye.
     */
    static boolean withinReach(Vec3 eye, BlockPos pos, double range) {
        // Per axis the gap to the cube is zero when the eye lies within the block's slab,
        // otherwise the distance to the nearer face: for a block at x = 5 and eye.x = 3.2, dx =
        // max(0, max(1.8, -2.8)) = 1.8.
        double dx = Math.max(0.0, Math.max(pos.getX() - eye.x, eye.x - (pos.getX() + 1)));
        double dy = Math.max(0.0, Math.max(pos.getY() - eye.y, eye.y - (pos.getY() + 1)));
        double dz = Math.max(0.0, Math.max(pos.getZ() - eye.z, eye.z - (pos.getZ() + 1)));
        // Squared distances are compared, so no square root is needed.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /**
     * Grid walk along the ray: returns the first cell that is a shown build
     * block, or a world block that isn't merely replaceable filler over a wanted
     * build block.
     */
    private static BlockPos raycast(Level level, String dim, Vec3 eye, Vec3 dir, double maxDist) {
        // Voxel traversal from the camera's cell; the loop steps before it tests anything, so the
        // cell holding the camera itself is never returned.
        int x = Mth.floor(eye.x);
        int y = Mth.floor(eye.y);
        int z = Mth.floor(eye.z);
        double dx = dir.x;
        double dy = dir.y;
        double dz = dir.z;
        // An axis with a zero direction component gets step -1, but its tMax and tDelta are
        // infinite, so that axis is never chosen to advance.
        int stepX = dx > 0.0 ? 1 : -1;
        int stepY = dy > 0.0 ? 1 : -1;
        int stepZ = dz > 0.0 ? 1 : -1;
        // tMax is the ray distance to the first cell boundary on each axis; dir is normalised, so
        // t is in blocks: with eye.x = 2.3 and dx = 0.5, the first x boundary is (3 - 2.3) / 0.5 =
        // 1.4.
        double tMaxX = computeBoundary(eye.x, x, dx);
        double tMaxY = computeBoundary(eye.y, y, dy);
        double tMaxZ = computeBoundary(eye.z, z, dz);
        // tDelta is the ray distance between successive boundaries on that axis, 1 / |d|; with dx
        // = 0.5 the x boundaries come every 2.0.
        double tDeltaX = dx != 0.0 ? Math.abs(1.0 / dx) : Double.POSITIVE_INFINITY;
        double tDeltaY = dy != 0.0 ? Math.abs(1.0 / dy) : Double.POSITIVE_INFINITY;
        double tDeltaZ = dz != 0.0 ? Math.abs(1.0 / dz) : Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double t = 0.0;
        // The walk ends after 256 cells or once the distance passes maxDist, whichever comes
        // first.
        for (int n = 0; n < 256 && t <= maxDist; n++) {
            // Advances along the axis whose next boundary is nearest; on ties x is preferred over
            // y and y over z.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                t = tMaxX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                t = tMaxY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                t = tMaxZ;
                tMaxZ += tDeltaZ;
            }
            // The boundary just crossed may lie beyond range, so the distance is checked again
            // before the cell is used.
            if (t > maxDist) break;
            pos.set(x, y, z);
            BlockState worldState = level.getBlockState(pos);
            Located loc = locate(dim, pos);
            // wanted means a visible build has a non-air block here; shown adds the layer and
            // material filters on top.
            boolean wanted = loc != null && !loc.ref().isAir();
            boolean shown = wanted && loc.loaded().layerShown(x, y, z)
                    && loc.loaded().materialShown(loc.ref().id());
            // World air stops the ray only where a shown build block is wanted, which is a missing
            // block; other air is passed through.
            if (worldState.isAir()) {
                if (shown) return pos.immutable();
            } else if (shown || !wanted || !DiffScanner.placeableInto(worldState)) {
                return pos.immutable();
            }
        }
        // Null when no cell qualified within maxDist or the 256-step cap.
        return null;
    }

    private static double computeBoundary(double origin, int voxel, double d) {
        // A zero component never crosses a boundary on that axis.
        if (d == 0.0) return Double.POSITIVE_INFINITY;
        // Moving in the positive direction the ray first crosses the cell's far face at voxel + 1;
        // moving in the negative direction it crosses the face at voxel.
        double edge = d > 0.0 ? (double) (voxel + 1) : voxel;
        return (edge - origin) / d;
    }

    /**
     * The visible build cell at {@code pos} in dimension {@code dim}. A non-air
     * cell wins; otherwise the first air cell found, or {@code null}.
     */
    public static Located locate(String dim, BlockPos pos) {
        // Holds the first air cell seen, returned only if no build has a non-air block at this
        // position.
        Located airCover = null;
        // Where builds overlap, the iteration order of SchematicManager.all decides the winner:
        // the first non-air cell returns at once, and among air cells the first one is kept.
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            // A build with no dimension set matches every dimension.
            if (d != null && !d.equals(dim)) continue;
            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            // Height is only offset by the origin; rotation and flipping act on x and z alone.
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) continue;
            // Undoes the placement's rotation and flip to turn the offset from the origin into
            // schematic-local x and z within the width by length footprint.
            FootprintTransform.XZ local = FootprintTransform.inverse(
                    p.rotation, p.flipped, s.width(), s.length(),
                    pos.getX() - p.originX, pos.getZ() - p.originZ);
            int lx = local.x();
            int lz = local.z();
            // Positions outside the footprint after the inverse transform belong to another build
            // or none.
            if (lx < 0 || lx >= s.width() || lz < 0 || lz >= s.length()) continue;
            Located cell = new Located(loaded, lx, y, lz, s.blocks().get(lx, y, lz));
            if (!cell.ref().isAir()) return cell;
            if (airCover == null) airCover = cell;
        }
        return airCover;
    }

    /**
     * Looks up the cell for pos itself; aim() calls the other overload directly with the cell it
     * already found.
     */
    private static Readout describe(Level level, String dim, BlockPos pos, boolean info, boolean peek) {
        return describe(level, dim, pos, locate(dim, pos), info, peek);
    }

    /**
     * Checks run in a fixed order and the first that applies returns: air cells, liquids, missing
     * blocks, then the DiffScanner verdict for a block that is present.
     */
    private static Readout describe(Level level, String dim, BlockPos pos, Located loc, boolean info, boolean peek) {
        if (loc == null) return null;
        BlockState worldState = level.getBlockState(pos);
        boolean worldAir = worldState.isAir();
        BlockStateRef source = loc.ref();
        Placement p = loc.loaded().placement();
        // The placement's rotation and flip are turned into vanilla Rotation and Mirror so the
        // schematic state can be turned into the state expected in the world.
        Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);
        // Loose air cells never produce a card; only air cells that are not loose report extra
        // blocks.
        if (source.isAir() && loc.loaded().schematic().loose(loc.lx(), loc.ly(), loc.lz())) return null;
        if (source.isAir()) {
            // An air cell with a block in the world is an extra block, shown only while info is
            // on.
            if (!worldAir && info) {
                List<Line> lines = new ArrayList<>();
                lines.add(title(tr("extra"), StatusColors.extra()));
                lines.add(blockLine(WorldBlockStateReader.toRef(worldState), tr("remove"), HAVE));
                lines.add(textLine(tr("should_be_empty"), GRAY));
                return new Readout(StatusColors.extra(), lines, null);
            }
            return null;
        }
        BlockStateRef expected = PlacementTransform.expectedState(source, vRot, vMir);
        // Liquid cells get their own verdict before the generic checks below.
        if (LiquidCells.liquidId(source.id())) {
            // Flowing liquid in the schematic is never reported missing; the only card it can
            // produce is an EXTRA verdict.
            if (LiquidCells.flowing(source)) {
                if (info && DiffScanner.verdict(loc.loaded(), source, worldState, vRot, vMir,
                        loc.lx(), loc.ly(), loc.lz()) == CellStatus.EXTRA) {
                    List<Line> lines = new ArrayList<>();
                    lines.add(title(tr("extra"), StatusColors.extra()));
                    lines.add(blockLine(WorldBlockStateReader.toRef(worldState), tr("remove"), HAVE));
                    lines.add(textLine(tr("flow_only"), GRAY));
                    return new Readout(StatusColors.extra(), lines, null);
                }
                return null;
            }
            CellStatus liquid = DiffScanner.verdict(loc.loaded(), source, worldState, vRot, vMir,
                    loc.lx(), loc.ly(), loc.lz());
            if (liquid == CellStatus.MISSING) {
                if (!info) return null;
                List<Line> lines = new ArrayList<>();
                lines.add(title(tr("missing"), BLUE));
                lines.add(blockLine(expected, tr("place"), WANT, loc));
                // A missing liquid at a cell that holds a non-air world block gets an extra hint
                // line.
                if (!worldAir) lines.add(textLine(tr("liquid_flowing"), GRAY));
                return new Readout(BLUE, lines, null);
            }
            // A correct liquid shows nothing; any other liquid verdict falls through to the checks
            // below.
            if (liquid == CellStatus.CORRECT) return null;
        }
        // Every block missing from the world is reported here, with no verdict call.
        if (worldAir) {
            if (!info) return null;
            List<Line> lines = new ArrayList<>();
            lines.add(title(tr("missing"), BLUE));
            lines.add(blockLine(expected, tr("place"), WANT, loc));
            // The hint comes from the first orientation key found, in Set.of's unspecified
            // iteration order, so it is not a fixed priority when several keys exist.
            Line hint = orientationHint(expected);
            if (hint != null) lines.add(hint);
            // There is no world block to read, so the container target is looked up with the state
            // expected from the schematic and placement.
            Grid grid = wantedContents(level, dim, pos, ContainerTargets.expectedState(source, p), lines);
            return new Readout(BLUE, lines, null, grid);
        }
        BlockStateRef actual = WorldBlockStateReader.toRef(worldState);
        // The raw verdict passes through DiffScanner.whileInUse with the position before its
        // status is examined.
        CellStatus st = DiffScanner.whileInUse(DiffScanner.verdict(loc.loaded(), source, worldState, vRot, vMir,
                loc.lx(), loc.ly(), loc.lz()), pos);
        // A correct block tries sign text, then decorated look, then copycat material, with the
        // first non-null card winning; with info off all three are skipped and only the contents
        // card can appear.
        if (st == CellStatus.CORRECT) {
            Readout data = info ? signMismatch(level, pos, loc, worldState) : null;
            if (data == null && info) data = lookMismatch(level, pos, loc, worldState);
            if (data == null && info) data = copycatMismatch(level, pos, loc);
            return data != null ? data : contentsCard(level, dim, pos, worldState, info, peek);
        }
        // Every remaining status is a diff finding and needs info.
        if (!info) return null;
        // One line per differing property, showing the current value, then the wanted one; a
        // property absent on one side shows an em dash.
        if (st == CellStatus.WRONG_STATE) {
            Set<String> diff = differingKeys(actual, expected);
            List<Line> lines = new ArrayList<>();
            lines.add(title(wrongStateTitle(diff), StatusColors.wrongState()));
            lines.add(blockLine(actual, null, WHITE));
            for (String k : diff) {
                lines.add(new Line(null, List.of(
                        new Span(pretty(k) + ":  ", GRAY),
                        new Span(pretty(orDash(actual.properties().get(k))), HAVE),
                        new Span("  \u2192  ", GRAY),
                        new Span(pretty(orDash(expected.properties().get(k))), WANT))));
            }
            // Here the container target is read from the world state, since the block is present.
            return new Readout(StatusColors.wrongState(), lines, null,
                    wantedContents(level, dim, pos, worldState, lines));
        }
        // Any other status gets the wanted block line followed by the current block line.
        List<Line> lines = new ArrayList<>();
        lines.add(title(tr("wrong_block"), StatusColors.wrongBlock()));
        lines.add(blockLine(expected, tr("should_be"), WANT, loc));
        lines.add(blockLine(actual, tr("currently"), HAVE));
        return new Readout(StatusColors.wrongBlock(), lines, null);
    }

    private static Readout contentsCard(Level level, String dim, BlockPos pos, BlockState worldState,
                                        boolean info, boolean peek) {
        // Returns nothing while container contents are off or the contents guide is open.
        if (!ConfigManager.get().containerContents || ContainerGuide.isOpen()) return null;
        ContainerTargets.Target target = ContainerTargets.at(dim, pos, worldState, level.registryAccess());
        if (target == null) return null;
        ContainerChecks.State state = ContainerChecks.stateOf(dim, target);
        // Peek shows every state; info alone hides MATCHED; with both off nothing shows. With info
        // on, peek off and MATCHED the result is null.
        if (!peek && (!info || state == ContainerChecks.State.MATCHED)) return null;
        // Grey for unchecked, amber for differing, green for matched; the same choice drives the
        // title text below.
        int accent = switch (state) {
            case UNCHECKED -> GRAY;
            case DIFFERS -> AMBER;
            case MATCHED -> WANT;
        };
        List<Line> lines = new ArrayList<>();
        lines.add(title(tr(switch (state) {
            case UNCHECKED -> "contents_unchecked";
            case DIFFERS -> "contents_differ";
            case MATCHED -> "contents_matched";
        }), accent));
        lines.add(blockLine(WorldBlockStateReader.toRef(worldState), null, WHITE));
        if (state == ContainerChecks.State.UNCHECKED) lines.add(textLine(tr("contents_open_hint"), GRAY));
        ContainerChecks.Source source = ContainerChecks.sourceOf(dim, target);
        // The sorted hint wins for any checked state; the opened hint only appears for a match
        // that came from opening the container.
        if (state != ContainerChecks.State.UNCHECKED && source == ContainerChecks.Source.SORTED) {
            lines.add(textLine(tr("contents_hint_sorted"), GRAY));
        } else if (state == ContainerChecks.State.MATCHED && source == ContainerChecks.Source.OPENED) {
            lines.add(textLine(tr("contents_matched_hint"), GRAY));
        }
        lines.add(comparatorLine(target.wanted()));
        // The grid marks the slots ContainerChecks reports as wrong for this target.
        return new Readout(accent, lines, null, grid(target.wanted(), ContainerChecks.wrongMask(dim, target)));
    }

    /**
     * Appends a single line to the caller's list, "contents" followed by the comparator text, and
     * returns a grid with no wrong slots, or null when there is no container target.
     */
    private static Grid wantedContents(Level level, String dim, BlockPos pos, BlockState state, List<Line> lines) {
        if (!ConfigManager.get().containerContents) return null;
        ContainerTargets.Target target = ContainerTargets.at(dim, pos, state, level.registryAccess());
        if (target == null) return null;
        lines.add(new Line(null, List.of(new Span(tr("contents") + "  ", WHITE),
                comparatorLine(target.wanted()).spans().get(0))));
        return grid(target.wanted(), 0L);
    }

    private static Grid grid(ContainerContents.Wanted wanted, long wrongMask) {
        return new Grid(wanted.slots(), wanted.locked(), wanted.columns(), wrongMask);
    }

    private static Line comparatorLine(ContainerContents.Wanted wanted) {
        // The comparator signal is computed from the wanted contents, not from the world block.
        String text = Component.translatable("buildprint.lookat.comparator",
                ContainerContents.comparatorSignal(wanted)).getString();
        return textLine(text, GRAY);
    }

    private static Readout signMismatch(Level level, BlockPos pos, Located loc, BlockState worldState) {
        // Only sign blocks are checked; every other block yields null so the next check can run.
        if (!(worldState.getBlock() instanceof SignBlock)) return null;
        Schematic schematic = loc.loaded().schematic();
        // A sign needs wax when the schematic wants it waxed and the world sign is not.
        boolean unwaxed = SignTextDiff.waxWanted(schematic, loc.lx(), loc.ly(), loc.lz())
                && !SignTextDiff.waxed(level, pos);
        SignTextDiff.Face[] want = desiredSignText(loc, level);
        SignTextDiff.Face[] have = SignTextDiff.world(level, pos);
        // Without desired text there is nothing to compare, so the wrong mask is 0 and only the
        // wax check can produce a card.
        int wrong = want == null ? 0 : SignTextDiff.wrongParts(want, have);
        if (wrong == 0 && !unwaxed) return null;
        List<Line> lines = new ArrayList<>();
        // The title names wrong text first; a card only about wax uses the wax title.
        lines.add(title(tr(wrong != 0 ? "wrong_sign_text" : "sign_not_waxed"), StatusColors.wrongState()));
        lines.add(blockLine(WorldBlockStateReader.toRef(worldState), null, WHITE));
        if (wrong != 0) {
            signFixes(lines, want, have, wrong);
            // A waxed sign with wrong text gets an amber note.
            if (SignTextDiff.waxed(level, pos)) lines.add(textLine(tr("sign.waxed_wrong"), AMBER));
        }
        if (unwaxed) lines.add(textLine(tr("sign.needs_wax"), GRAY));
        // The desired faces ride along only when text is wrong, which is what makes card() draw
        // the sign columns.
        return new Readout(StatusColors.wrongState(), lines, wrong != 0 ? want : null, null, wrong);
    }

    /** Adds one line per wrong sign part, capped at {@link #SIGN_FIXES_SHOWN}. */
    private static void signFixes(List<Line> lines, SignTextDiff.Face[] want, SignTextDiff.Face[] have, int wrong) {
        // Fixes are gathered first so the cap and the "more" count can be applied at the end.
        List<Line> fixes = new ArrayList<>();
        // Face 0 is the front and face 1 the back; a face with no desired text is skipped.
        for (int f = 0; f < 2; f++) {
            SignTextDiff.Face w = want[f];
            if (w == null) continue;
            SignTextDiff.Face h = have == null ? null : have[f];
            String face = tr(f == 0 ? "sign.front" : "sign.back");
            int mask = 0;
            // Collects this face's four line bits from the wrong mask, to tell whether any of its
            // lines need a fix.
            for (int i = 0; i < 4; i++) mask |= wrong & SignTextDiff.lineBit(f, i);
            // When the current face is blank, one "no text" line replaces the per-line fixes.
            if (mask != 0 && SignTextDiff.blank(h)) {
                fixes.add(new Line(null, List.of(new Span(face + ":  ", GRAY), new Span(tr("sign.no_text"), HAVE))));
            } else {
                for (int i = 0; i < 4; i++) {
                    if ((wrong & SignTextDiff.lineBit(f, i)) != 0) {
                        String label = Component.translatable("buildprint.lookat.sign.line", face, i + 1).getString();
                        fixes.add(change(label, signText(h == null ? null : h.lines()[i]), signText(w.lines()[i])));
                    }
                }
            }
            if ((wrong & SignTextDiff.colourBit(f)) != 0) {
                String label = Component.translatable("buildprint.lookat.sign.colour", face).getString();
                // A missing current face counts as black.
                fixes.add(change(label, colourName(h == null ? "black" : h.color()), colourName(w.color())));
            }
            if ((wrong & SignTextDiff.glowBit(f)) != 0) {
                String label = Component.translatable("buildprint.lookat.sign.glow", face).getString();
                // A glow bit set means the current glow is the opposite of the wanted glow, so
                // both sides are derived from the wanted value.
                fixes.add(change(label, tr(w.glowing() ? "sign.glow_off" : "sign.glow_on"),
                        tr(w.glowing() ? "sign.glow_on" : "sign.glow_off")));
            }
        }
        // With 7 fixes, 5 are listed and a "more" line reports the remaining 2.
        for (int i = 0; i < fixes.size() && i < SIGN_FIXES_SHOWN; i++) lines.add(fixes.get(i));
        if (fixes.size() > SIGN_FIXES_SHOWN) {
            lines.add(textLine(Component.translatable("buildprint.lookat.sign.more",
                    fixes.size() - SIGN_FIXES_SHOWN).getString(), GRAY));
        }
    }

    /**
     * Renders as "label:  current  →  wanted", with the current value in HAVE and the wanted value
     * in WANT.
     */
    private static Line change(String label, String have, String want) {
        return new Line(null, List.of(new Span(label + ":  ", GRAY), new Span(have, HAVE),
                new Span("  \u2192  ", GRAY), new Span(want, WANT)));
    }

    /**
     * Blank text shows the localised empty word; text over the limit keeps 19 characters plus an
     * ellipsis, so a 25-character line shows as 20 characters, then the whole is quoted.
     */
    private static String signText(String line) {
        String t = SignTextDiff.trimmed(line);
        if (t.isEmpty()) return tr("sign.empty");
        if (t.length() > SIGN_TEXT_MAX) t = t.substring(0, SIGN_TEXT_MAX - 1) + "\u2026";
        return "\"" + t + "\"";
    }

    private static String colourName(String color) {
        // A null colour is named as black.
        return Component.translatable("color.minecraft." + (color == null ? "black" : color)).getString();
    }

    private static Readout lookMismatch(Level level, BlockPos pos, Located loc, BlockState worldState) {
        // Only blocks that carry a look are checked; a null look from DataBlocks means nothing
        // differs.
        if (!DataBlocks.carriesLook(worldState)) return null;
        BlockEntityData be = loc.loaded().schematic().blockEntityAt(loc.lx(), loc.ly(), loc.lz());
        DataBlocks.Look look = DataBlocks.look(level, pos, worldState, be == null ? null : be.nbt());
        if (look == null) return null;
        List<Line> lines = new ArrayList<>();
        lines.add(title(tr("wrong_look." + look.what()), StatusColors.wrongState()));
        // The should-be line is skipped when nothing is wanted, leaving only the current item.
        if (!look.want().isEmpty()) lines.add(itemLine(look.want(), tr("should_be"), WANT));
        lines.add(itemLine(look.have(), tr("currently"), HAVE));
        // For a decorated pot each side whose wanted item differs from the current one gets its
        // own change line.
        if (look.what().equals("pot") && !look.want().isEmpty()) {
            String[] want = DataBlocks.potSides(level, look.want());
            String[] have = DataBlocks.potSides(level, look.have());
            for (int i = 0; i < want.length; i++) {
                if (!want[i].equals(have[i])) {
                    lines.add(change(tr("pot." + DataBlocks.POT_SIDES[i]), itemName(have[i]), itemName(want[i])));
                }
            }
        }
        return new Readout(StatusColors.wrongState(), lines, null);
    }

    private static Readout copycatMismatch(Level level, BlockPos pos, Located loc) {
        Schematic schematic = loc.loaded().schematic();
        // Whether the placement is turned decides how part-keyed materials can be compared below.
        boolean turned = DiffScanner.turned(loc.loaded().placement());
        if (!DiffScanner.copycatDiffers(schematic, level, pos, loc.lx(), loc.ly(), loc.lz(), turned)) return null;
        Map<String, String> want = CopycatMaterials.filledAt(schematic, loc.lx(), loc.ly(), loc.lz());
        Map<String, String> have = DiffScanner.copycatAt(level, pos);
        // Both material maps are needed; without either, no card is shown.
        if (want == null || have == null) return null;
        List<Line> lines = new ArrayList<>();
        lines.add(title(tr(have.isEmpty() ? "copycat.empty" : "wrong_look.copycat"), StatusColors.wrongState()));
        // The empty key holds the whole-block material; a map with only that key is a plain
        // single-material copycat.
        String whole = want.get("");
        if (whole != null && want.size() == 1) {
            String now = have.get("");
            // When both sides are the same block the difference lies in its state, so the names
            // include their properties.
            boolean angle = now != null && CopycatMaterials.block(now).equals(CopycatMaterials.block(whole));
            lines.add(copycatLine(whole, tr("should_be"), WANT, angle));
            if (now != null) lines.add(copycatLine(now, tr("currently"), HAVE, angle));
        } else if (!turned) {
            // Sorted union of part keys from both sides; parts with equal materials are skipped
            // and an absent side shows the empty word.
            Set<String> keys = new TreeSet<>(want.keySet());
            keys.addAll(have.keySet());
            for (String k : keys) {
                String w = want.get(k);
                String h = have.get(k);
                if (Objects.equals(w, h)) continue;
                boolean angle = w != null && h != null
                        && CopycatMaterials.block(w).equals(CopycatMaterials.block(h));
                lines.add(change(pretty(k), h == null ? tr("sign.empty") : materialName(h, angle),
                        w == null ? tr("sign.empty") : materialName(w, angle)));
            }
        } else {
            // Parts are keyed in schematic orientation, so a turned build only lists the wanted blocks.
            Set<String> blocks = new TreeSet<>();
            for (String m : want.values()) blocks.add(CopycatMaterials.block(m));
            for (String id : blocks) lines.add(itemLine(BlockIcons.itemStack(id), tr("should_be"), WANT));
        }
        return new Readout(StatusColors.wrongState(), lines, null);
    }

    private static Line itemLine(ItemStack stack, String label, int nameColor) {
        // The icon is the stack itself, so an empty stack gives an empty icon rather than null.
        return new Line(stack, List.of(new Span(label, GRAY), new Span(stack.getHoverName().getString(), nameColor)));
    }

    private static Line copycatLine(String material, String label, int nameColor, boolean angle) {
        ItemStack stack = BlockIcons.itemStack(CopycatMaterials.block(material));
        return new Line(stack, List.of(new Span(label, GRAY), new Span(materialName(material, angle), nameColor)));
    }

    /** The material's item name, with its state properties appended when {@code angle} is set. */
    private static String materialName(String material, boolean angle) {
        // The material string carries the block id followed by its state; CopycatMaterials.block
        // extracts the id.
        String block = CopycatMaterials.block(material);
        String name = itemName(block);
        // The substring skips one character after the id and drops the last one, so a material of
        // the form id[a=1,b=2] gives "a=1, b=2".
        if (angle && block.length() != material.length()) {
            return name + " (" + material.substring(block.length() + 1, material.length() - 1).replace(",", ", ") + ")";
        }
        return name;
    }

    private static String itemName(String itemId) {
        ItemStack stack = BlockIcons.itemStack(itemId);
        // An id with no item falls back to showing the raw id.
        return stack.isEmpty() ? itemId : stack.getHoverName().getString();
    }

    private static SignTextDiff.Face[] desiredSignText(Located loc, Level level) {
        Schematic schematic = loc.loaded().schematic();
        // The cache is keyed by schematic identity; looking at a different schematic clears it,
        // and the weak reference does not keep the old schematic reachable.
        if (signsOf.get() != schematic) {
            SIGN_WANT.clear();
            signsOf = new WeakReference<>(schematic);
        }
        // Keys are local coordinates, so they are only meaningful for the schematic named in
        // signsOf.
        String key = loc.lx() + ":" + loc.ly() + ":" + loc.lz();
        // ConcurrentHashMap cannot store null and computeIfAbsent stores nothing for a null
        // result, so "no sign text" is stored as NO_SIGN to avoid recomputing it each frame.
        SignTextDiff.Face[] cached = SIGN_WANT.computeIfAbsent(key, k -> {
            SignTextDiff.Face[] d = SignTextDiff.desired(schematic, loc.lx(), loc.ly(), loc.lz(),
                    level.registryAccess());
            return d == null ? NO_SIGN : d;
        });
        // The sentinel is recognised by identity and turned back into null for callers.
        return cached == NO_SIGN ? null : cached;
    }

    private static String tr(String key) {
        // Every card string comes from the buildprint.lookat translation namespace.
        return Component.translatable("buildprint.lookat." + key).getString();
    }

    private static Line title(String text, int color) {
        return new Line(null, List.of(new Span(text, color)));
    }

    private static Line textLine(String text, int color) {
        return new Line(null, List.of(new Span(text, color)));
    }

    private static Line blockLine(BlockStateRef ref, String label, int nameColor) {
        // Takes its icon from the block id alone, for blocks read from the world.
        return blockLine(ref, label, nameColor, BlockIcons.stackFor(ref.id()));
    }

    private static Line blockLine(BlockStateRef ref, String label, int nameColor, Located loc) {
        // Takes its icon from the schematic cell, so the wanted block can show its schematic look.
        return blockLine(ref, label, nameColor,
                BlockLooks.iconAt(loc.loaded().schematic(), ref.id(), loc.lx(), loc.ly(), loc.lz()));
    }

    private static Line blockLine(BlockStateRef ref, String label, int nameColor, ItemStack icon) {
        // The name is derived from both the id and the icon; an empty icon leaves the line without
        // one.
        String name = BlockIcons.displayName(ref.id(), icon);
        List<Span> spans = new ArrayList<>();
        if (label != null) spans.add(new Span(label, GRAY));
        spans.add(new Span(name, nameColor));
        return new Line(icon.isEmpty() ? null : icon, spans);
    }

    private static Line orientationHint(BlockStateRef ref) {
        // Returns the first orientation property present; blocks without one get no hint.
        for (String k : DIR_PROPS) {
            String v = ref.properties().get(k);
            if (v != null) {
                return new Line(null, List.of(new Span(pretty(k) + " ", GRAY), new Span(pretty(v), WANT)));
            }
        }
        return null;
    }

    private static Set<String> differingKeys(BlockStateRef a, BlockStateRef b) {
        // Actual's keys come first, then keys only in expected; a key present on one side only
        // counts as differing.
        Set<String> keys = new LinkedHashSet<>(a.properties().keySet());
        keys.addAll(b.properties().keySet());
        keys.removeIf(k -> Objects.equals(a.properties().get(k), b.properties().get(k)));
        return keys;
    }

    private static String wrongStateTitle(Set<String> diff) {
        // A diff confined to orientation keys reads as wrong direction: {facing} gives
        // wrong_direction, {facing, half} gives wrong_state.
        return !diff.isEmpty() && DIR_PROPS.containsAll(diff) ? tr("wrong_direction") : tr("wrong_state");
    }

    private static String orDash(String v) {
        return v == null ? "\u2014" : v;
    }

    /** "some_key" becomes "Some Key". */
    private static String pretty(String s) {
        // Empty parts from repeated or edge underscores are dropped; input made only of
        // underscores, such as "_", comes back unchanged. Letters after the first of each part
        // keep their case.
        if (s == null || s.isEmpty()) return s;
        StringBuilder out = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.length() == 0 ? s : out.toString();
    }

    /**
     * Registered when the class loads; the preview shows a sample "should be Oak Stairs" card for
     * panel placement.
     */
    public static final HudPanel PANEL = HudPanels.register("buildprint:look_at",
                    Component.translatable("buildprint.hud.panel.look_at"), HudCorner.TOP_LEFT)
            .previewSize(150, 30).order(102)
            .previewWith(ctx -> {
                Font font = Minecraft.getInstance().font;
                Card.of().accent(AMBER)
                        .line(Card.Icon.item(new ItemStack(Items.OAK_STAIRS)),
                                new Card.Span[]{new Card.Span(tr("should_be") + " ", GRAY),
                                        new Card.Span("Oak Stairs", WANT)})
                        .place(LookAtInfoHud.PANEL, ctx, font);
            });

    /** One-time move of the panel from the top centre to the top left, unless the player placed it. */
    public static void install() {
        BuildprintConfig cfg = ConfigManager.get();
        // The flag is set and saved before the corner check, so the move is tried once only, even
        // when the panel is left where it is.
        if (cfg.lookAtMovedLeft) return;
        cfg.lookAtMovedLeft = true;
        // Moves the panel only when it is still in the top centre and not custom.
        if (PANEL.corner() == HudCorner.TOP_CENTER && !PANEL.custom()) PANEL.setCorner(HudCorner.TOP_LEFT);
        ConfigManager.save();
    }

    private static void drawStandalone(Gfx ctx, Minecraft mc, Readout readout) {
        // A hidden panel draws nothing, although the readout was still computed and cardAt still
        // stamped.
        if (!PANEL.visible()) return;
        Font font = mc.font;
        card(readout).accent(readout.accent()).place(PANEL, ctx, font);
    }

    static Card card(Readout readout) {
        // Each Line becomes one card line; two units of space follow a first line without an icon,
        // which is a title.
        Card card = Card.of();
        List<Line> lines = readout.lines();
        for (int i = 0; i < lines.size(); i++) {
            Line ln = lines.get(i);
            List<Card.Span> spans = new ArrayList<>();
            for (Span sp : ln.spans()) spans.add(new Card.Span(sp.text(), sp.color()));
            card.line(Card.Icon.item(ln.icon()), spans.toArray(new Card.Span[0]));
            if (i == 0 && ln.icon() == null) card.space(2);
        }
        // Sign columns appear only when the readout carries desired faces, which signMismatch sets
        // only for wrong text.
        Column[] cols = readout.signs() == null ? null : columns(readout.signs(), readout.signWrong());
        if (cols != null && cols.length > 0) {
            int rows = 0;
            // Every column is padded to the tallest used line count so the front and back rows
            // line up.
            for (Column c : cols) rows = Math.max(rows, c.used);
            Card[] faces = new Card[cols.length];
            for (int ci = 0; ci < cols.length; ci++) {
                // A header turns green when that face's colour or glow needs a fix; each line
                // turns green when it needs a fix.
                Card face = Card.of().line(cols[ci].header, cols[ci].headerWrong ? WANT : GRAY);
                for (int i = 0; i < rows; i++) {
                    String s = cols[ci].lines[i];
                    face.line(s != null && !s.isBlank() ? s : "", cols[ci].wrong[i] ? WANT : GRAY);
                }
                faces[ci] = face;
            }
            card.space(SIGN_GAP).columns(COL_GAP, faces);
        }
        Grid grid = readout.grid();
        if (grid != null) {
            List<Card.Slot> slots = new ArrayList<>();
            for (int i = 0; i < grid.slots().length; i++) {
                // The mask only covers the first 64 slots; the i < 64 test is needed because Java
                // takes long shift counts modulo 64, so 1L << 64 would equal 1L and mark slot 64
                // wrong.
                boolean wrong = i < 64 && (grid.wrongMask() & 1L << i) != 0L;
                slots.add(new Card.Slot(grid.slots()[i], grid.locked()[i], wrong));
            }
            card.space(GRID_GAP).slots(slots, grid.columns());
        }
        return card;
    }

    /** One sign face laid out as a card column. */
    private static final class Column {
        /**
         * used is one past the last non-blank line, so trailing blank lines are not drawn as rows.
         */
        final String header;
        final boolean headerWrong;
        final String[] lines;
        final boolean[] wrong;
        final int used;

        Column(String header, boolean headerWrong, String[] lines, boolean[] wrong, int used) {
            this.header = header;
            this.headerWrong = headerWrong;
            this.lines = lines;
            this.wrong = wrong;
            this.used = used;
        }
    }

    /**
     * Faces without content are left out, so the result can be empty and card() then draws no sign
     * columns.
     */
    private static Column[] columns(SignTextDiff.Face[] faces, int wrong) {
        List<Column> out = new ArrayList<>();
        if (SignTextDiff.hasContent(faces[0])) {
            out.add(column(Component.translatable("buildprint.lookat.sign.front").getString(), faces[0], 0, wrong));
        }
        if (SignTextDiff.hasContent(faces[1])) {
            out.add(column(Component.translatable("buildprint.lookat.sign.back").getString(), faces[1], 1, wrong));
        }
        return out.toArray(new Column[0]);
    }

    private static Column column(String name, SignTextDiff.Face f, int face, int wrong) {
        StringBuilder header = new StringBuilder(name);
        // The header adds the dye colour unless it is black or null, and a glowing tag when the
        // face glows.
        if (f.color() != null && !f.color().equals("black")) {
            header.append("  ").append(Component.translatable("color.minecraft." + f.color()).getString());
        }
        if (f.glowing()) {
            header.append("  ").append(Component.translatable("buildprint.lookat.sign.glowing").getString());
        }
        // Colour and glow fixes both mark the header, since the header shows both values.
        boolean headerWrong = (wrong & (SignTextDiff.colourBit(face) | SignTextDiff.glowBit(face))) != 0;
        boolean[] lineWrong = new boolean[4];
        int used = 0;
        for (int i = 0; i < 4; i++) {
            lineWrong[i] = (wrong & SignTextDiff.lineBit(face, i)) != 0;
            // used ends as the index after the last non-blank line: lines "A", "", "B", "" give 3.
            if (f.lines()[i] != null && !f.lines()[i].isBlank()) used = i + 1;
        }
        return new Column(header.toString(), headerWrong, f.lines(), lineWrong, used);
    }
}
