/*
 * Builds the `/buildprint select` command tree and runs each subcommand against the selection set
 * from EditorMode.selection(). node() routes each literal to a private handler. Each handler reads
 * or changes that set directly, or passes the work to EditorController, then reports through SAY.
 * Most handlers act on the set's active region, so its index is the state they share: region
 * next/n change it, and delete, grow, shrink and move use it. Handlers return 1 when they act and
 * 0 when they refuse, which becomes the Brigadier command result.
 */
package com.brivezo.client.command;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.telrario.common.feedback.Voice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * {@code /buildprint select …} — regions within the build being edited.
 */
final class SelectionCommands {
    private SelectionCommands() {}

    private static final Voice SAY = BuildprintClient.VOICE;

    /**
     * Both `n` arguments use integer(1), so Brigadier rejects zero and negatives before a handler
     * runs; the only other value that reaches handleDelete is the -1 that bare `delete` passes.
     * Grow and shrink require a direction and move does not; handleChange treats a null direction
     * as meaning every axis.
     */
    static <S> LiteralArgumentBuilder<S> node() {
        return LiteralArgumentBuilder.<S>literal("select")
                // Bare `/buildprint select` shows the help topic.
                .executes(c -> CommandHelp.HELP.topic("select", 1))

                // ── Creating regions ──
                .then(CommandArgs.withPos("pos1", pos -> setCorner(true, pos)))
                .then(CommandArgs.withPos("pos2", pos -> setCorner(false, pos)))
                .then(CommandArgs.withPos("new", SelectionCommands::newRegion))

                // ── Magic selection ──
                .then(CommandArgs.withPos("magic", SelectionCommands::magic))

                // ── Multi-region ──
                .then(LiteralArgumentBuilder.<S>literal("region")
                        .then(LiteralArgumentBuilder.<S>literal("next").executes(c -> nextRegion()))
                        .then(RequiredArgumentBuilder.<S, Integer>argument("n", IntegerArgumentType.integer(1)).executes(c -> pickRegion(IntegerArgumentType.getInteger(c, "n")))))

                // ── Editing regions ──
                .then(LiteralArgumentBuilder.<S>literal("delete")
                        .executes(c -> handleDelete(-1))
                        .then(RequiredArgumentBuilder.<S, Integer>argument("n", IntegerArgumentType.integer(1)).executes(c -> handleDelete(IntegerArgumentType.getInteger(c, "n")))))
                .then(LiteralArgumentBuilder.<S>literal("clear").executes(c -> handleClear()))
                .then(CommandArgs.amountAndDirection("grow", /*requireDirection=*/true, (n, d) -> handleChange(Op.GROW, n, d)))
                .then(CommandArgs.amountAndDirection("shrink", /*requireDirection=*/true, (n, d) -> handleChange(Op.SHRINK, n, d)))
                .then(CommandArgs.amountAndDirection("move", /*requireDirection=*/false, (n, d) -> handleChange(Op.MOVE, n, d)))

                // ── Reading and acting on them ──
                .then(LiteralArgumentBuilder.<S>literal("list").executes(c -> handleList()))
                .then(LiteralArgumentBuilder.<S>literal("save").then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.greedyString()).executes(c -> handleSave(StringArgumentType.getString(c, "name")))));
    }

    // ─────────────────────────────────────────────────────────────────────
    // §1  Magic (auto-selection)
    // ─────────────────────────────────────────────────────────────────────

    private static int magic(BlockPos pos) {
        // The command has no argument for this flag, so magicAt is always called with false from
        // here.
        boolean contiguous = false;
        EditorController.magicAt(Minecraft.getInstance(), pos, contiguous);
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §2  Creating regions
    // ─────────────────────────────────────────────────────────────────────

    private static int setCorner(boolean first, BlockPos pos) {
        SelectionSet selection = EditorMode.selection();
        RegionSelection active = selection.active();

        // With no active region, pos1 and pos2 behave the same: either one starts a new region
        // from that single point, and the first/second choice matters only for the message key.
        if (active == null) {
            // A corner with no region yet starts one.
            selection.add(RegionSelection.single(pos));
        } else if (first) {
            active.setCornerA(pos);
        } else {
            active.setCornerB(pos);
        }

        SAY.info(first ? "buildprint.sel.pos1" : "buildprint.sel.pos2", CommandArgs.fmt(pos), size(selection.active()))
                .send();
        return 1;
    }

    /**
     * This always adds a region, even when one already exists. The number reported is the set's
     * size after the add.
     */
    private static int newRegion(BlockPos pos) {
        SelectionSet selection = EditorMode.selection();
        selection.add(RegionSelection.single(pos));

        // Name the next step: setting the second corner.
        SAY.info("buildprint.sel.new", selection.size(), CommandArgs.fmt(pos), Voice.command("/buildprint select pos2"))
                .send();
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §3  Multi-region
    // ─────────────────────────────────────────────────────────────────────

    private static int nextRegion() {
        SelectionSet selection = EditorMode.selection();
        // This check comes first because saidActive reads the active region's corners and would
        // have nothing to read in an empty set.
        if (selection.isEmpty()) return nothingSelected();
        selection.cycleActive(+1);
        return saidActive(selection);
    }

    private static int pickRegion(int oneBased) {
        SelectionSet selection = EditorMode.selection();
        if (selection.isEmpty()) return nothingSelected();
        // Only the upper bound needs a check, because the argument is already at least 1. For
        // example, with 3 regions, `region 4` reports 4 and 3 and returns 0, while `region 2` sets
        // active index 1.
        if (oneBased > selection.size()) {
            SAY.error("buildprint.sel.no_region", oneBased, selection.size()).send();
            return 0;
        }
        selection.setActiveIndex(oneBased - 1);
        return saidActive(selection);
    }

    /**
     * Callers must check that the set is not empty first, since this method uses active() without
     * a null check. The index shown is 1-based to match the numbers in `select list`.
     */
    private static int saidActive(SelectionSet selection) {
        RegionSelection r = selection.active();
        SAY.info(
                        "buildprint.sel.active",
                        selection.activeIndex() + 1,
                        CommandArgs.fmt(r.cornerA()),
                        CommandArgs.fmt(r.cornerB()),
                        size(r))
                .send();
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §4  Deleting / clearing
    // ─────────────────────────────────────────────────────────────────────

    /**
     * {@code index} is the 1-based region, or {@code -1} for the active one.
     */
    private static int handleDelete(int index) {
        SelectionSet selection = EditorMode.selection();
        if (selection.isEmpty()) return nothingSelected();

        // A -1 never fails this test, so bare `delete` skips it and goes straight to the active
        // index.
        if (index > selection.size()) {
            SAY.error("buildprint.sel.no_region", index, selection.size()).send();
            return 0;
        }
        // For example, `delete 2` passes index 1 to EditorController.deleteRegion and reports
        // region 2. The count in the message is read from selection.size() after deleteRegion has
        // run.
        int activeIdx = index < 0 ? selection.activeIndex() : index - 1;
        EditorController.deleteRegion(activeIdx);

        SAY.info("buildprint.sel.deleted", activeIdx + 1, selection.size()).send();
        return 1;
    }

    private static int handleClear() {
        // There is no empty check here, so clearing an empty selection still reports success.
        EditorController.clearSelection();
        SAY.info("buildprint.sel.cleared").send();
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §5  Grow / shrink / move
    // ─────────────────────────────────────────────────────────────────────

    private enum Op {
        GROW,
        SHRINK,
        MOVE
    }

    /**
     * Grow/shrink/move by {@code n} — along {@code dir} if given, else every axis.
     * Shrinking clamps so the corners never cross.
     */
    private static int handleChange(Op op, int n, Direction dir) {
        RegionSelection r = EditorMode.selection().active();
        if (r == null) return nothingSelected();

        // Direction.values() covers all six faces, so without a direction each axis is changed on
        // both its positive and negative side.
        List<Direction> dirs = dir == null ? List.of(Direction.values()) : List.of(dir);

        // The arrays are indexed by axis ordinal, and Direction.Axis is ordered X, Y, Z, which
        // matches the order of the array entries. Starting from min/max rather than the raw
        // corners means lo is never above hi at the start.
        int[] lo = {r.min().getX(), r.min().getY(), r.min().getZ()};
        int[] hi = {r.max().getX(), r.max().getY(), r.max().getZ()};
        for (Direction d : dirs) {
            int axis = d.getAxis().ordinal();
            int s = d.getAxisDirection().getStep();
            switch (op) {
                case GROW -> {
                    if (s > 0) hi[axis] += n;
                    else lo[axis] -= n;
                }
                case SHRINK -> {
                    // Clamping keeps hi at or above lo. For example, lo=0, hi=5, shrink 10 up
                    // gives hi=max(0,-5)=0, a slab one block thick. Without a direction, the faces
                    // are applied in turn: lo=0, hi=5, shrink 2 gives hi=3 and then lo=min(3,2)=2.
                    if (s > 0) hi[axis] = Math.max(lo[axis], hi[axis] - n);
                    else lo[axis] = Math.min(hi[axis], lo[axis] + n);
                }
                case MOVE -> {
                    lo[axis] += s * n;
                    hi[axis] += s * n;
                }
            }
        }
        // The corners are rewritten as min and max, so whichever corner the user set as A or B is
        // replaced by the normalised pair.
        r.setCornerA(new BlockPos(lo[0], lo[1], lo[2]));
        r.setCornerB(new BlockPos(hi[0], hi[1], hi[2]));

        String verb = op.name().toLowerCase(Locale.ROOT);
        // The message key is built from the operation name, for example `buildprint.sel.shrink`
        // or, with no direction, `buildprint.sel.shrink.all`. With no direction, the direction
        // name passed to the message is the first entry of Direction.values().
        String form = "buildprint.sel." + verb + (dir == null ? ".all" : "");
        SAY.success(form, n, dirs.get(0).getName(), size(r)).send();
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §6  List / programmatic save
    // ─────────────────────────────────────────────────────────────────────

    private static int handleList() {
        SelectionSet selection = EditorMode.selection();
        if (selection.isEmpty()) return nothingSelected();

        // With a single region, the header omits the count and the total volume.
        if (selection.size() == 1) {
            SAY.info("buildprint.sel.header").send();
        } else {
            SAY.info("buildprint.sel.header.many", selection.size(), selection.totalVolume())
                    .send();
        }

        List<RegionSelection> regions = selection.regions();
        for (int i = 0; i < regions.size(); i++) {
            RegionSelection r = regions.get(i);
            // Mark which region the editing commands act on when there are several.
            boolean active = i == selection.activeIndex() && regions.size() > 1;
            SAY.info(
                            active ? "buildprint.sel.region.active" : "buildprint.sel.region",
                            i + 1,
                            CommandArgs.fmt(r.cornerA()),
                            CommandArgs.fmt(r.cornerB()),
                            size(r))
                    .noPrefix()
                    .send();
        }
        return 1;
    }

    /** The filename-safety contract lives in {@link SchematicLibrary#safeFileStem}. */
    private static int handleSave(String raw) {
        SelectionSet selection = EditorMode.selection();
        if (selection.isEmpty()) return nothingSelected();

        // An empty stem means nothing usable was left after safeFileStem processed the name, so
        // the command refuses before touching the disk.
        String base = SchematicLibrary.safeFileStem(raw);
        if (base.isEmpty()) {
            SAY.error("buildprint.save.no_name").send();
            return 0;
        }
        // The name always gets this extension, whatever the user typed, and the file is written at
        // the library root, never in a subfolder.
        String fileName = base + ".litematic";

        // The root is created first so that a fresh library can take its first save.
        SchematicLibrary.ensureRootExists();
        Path out = SchematicLibrary.rootDir().resolve(fileName);

        // Never overwrite an existing file.
        if (Files.exists(out)) {
            SAY.error("buildprint.save.exists", fileName).send();
            return 0;
        }
        // The command returns 1 once the save has been handed to SchematicLoader. The completion
        // callback passed here does nothing.
        SchematicLoader.saveSelection(selection, out, "", saved -> {});
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Shared bits
    // ─────────────────────────────────────────────────────────────────────

    private static int nothingSelected() {
        // This returns 0 so that handlers can return its result directly as a failed command,
        // after pointing the user at pos1 and pos2.
        SAY.info("buildprint.sel.none", Voice.command("/buildprint select pos1"), Voice.command("/buildprint select pos2"))
                .send();
        return 0;
    }

    /** A region's size and volume as a chat component. */
    private static Component size(RegionSelection r) {
        // The three axis sizes and the volume come from RegionSelection and are passed as
        // arguments to the translation key.
        return Component.translatable("buildprint.sel.size", r.sizeX(), r.sizeY(), r.sizeZ(), r.volume());
    }
}
