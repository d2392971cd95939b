package com.brivezo.client.command;

import com.brivezo.Buildprint;
import com.brivezo.api.BuildprintBlueprints;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.telrario.common.feedback.Line;
import com.telrario.common.feedback.Voice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * {@code /buildprint place …} — loading and positioning a build. Every command
 * here acts on the current edit target.
 */
final class PlaceCommands {
    private PlaceCommands() {}

    /**
     * Every message from these commands goes out through the shared client voice.
     */
    private static final Voice SAY = BuildprintClient.VOICE;

    /** Deep enough to reach a schematics folder nested a few levels down. */
    private static final int SUGGEST_DEPTH = 6;

    /** Caps Tab completion so a huge library can't flood the suggestion popup. */
    private static final int SUGGEST_LIMIT = 300;

    /**
     * Builds the `place` subtree. Each handler returns 1 when the action went through and 0 when
     * it refused, having already told the player why.
     */
    static <S> LiteralArgumentBuilder<S> node() {
        return LiteralArgumentBuilder.<S>literal("place")
                // Bare `/buildprint place` shows the help topic.
                .executes(c -> CommandHelp.HELP.topic("place", 1))

                // ── Loading ──
                .then(LiteralArgumentBuilder.<S>literal("load")
                        .then(RequiredArgumentBuilder.<S, String>argument("file", StringArgumentType.greedyString())
                                .suggests(PlaceCommands::suggestFiles)
                                .executes(c -> load(StringArgumentType.getString(c, "file")))))

                // ── Picking what's shown ──
                .then(LiteralArgumentBuilder.<S>literal("list").executes(c -> list()))
                .then(LiteralArgumentBuilder.<S>literal("target")
                        .then(RequiredArgumentBuilder.<S, String>argument("build", StringArgumentType.greedyString())
                                .suggests(PlaceCommands::suggestBuilds)
                                .executes(c -> target(StringArgumentType.getString(c, "build")))))

                // ── Moving ──
                .then(LiteralArgumentBuilder.<S>literal("here").executes(c -> moveTo(CommandArgs.here())))
                .then(CommandArgs.withPos("at", PlaceCommands::moveTo))
                .then(CommandArgs.amountAndDirection("move", /*requireDirection=*/false, PlaceCommands::moveBy))

                // ── Turning ──
                // Bare `rotate` turns by a quarter.
                .then(LiteralArgumentBuilder.<S>literal("rotate")
                        .executes(c -> rotate(1))
                        .then(RequiredArgumentBuilder.<S, String>argument("degrees", StringArgumentType.word())
                                .suggests((c, b) -> CommandArgs.suggest(List.of("90", "180", "270"), b))
                                .executes(c -> rotate(StringArgumentType.getString(c, "degrees")))))
                .then(LiteralArgumentBuilder.<S>literal("flip").executes(c -> flip()))

                // ── Aligning ──
                .then(LiteralArgumentBuilder.<S>literal("align")
                        .executes(c -> align())
                        .then(LiteralArgumentBuilder.<S>literal("stop").executes(c -> stopAlign())));
    }

    // ─────────────────────────────────────────────────────────────────────
    // §2  List / target
    // ─────────────────────────────────────────────────────────────────────

    /** Loaded builds in slot order — the numbers `target` accepts. */
    private static List<LoadedSchematic> builds() {
        // Sorting by id gives a stable order, so the number `list` prints next to a build picks
        // the same build in `target`, as long as nothing is loaded or unloaded in between.
        List<LoadedSchematic> all = SchematicManager.snapshot();
        all.sort(Comparator.comparingInt(LoadedSchematic::id));
        return all;
    }

    private static int list() {
        List<LoadedSchematic> loaded = builds();
        if (loaded.isEmpty()) return nothingLoaded();

        LoadedSchematic target = EditorController.targetBlueprint();

        SAY.info("buildprint.place.list.header", loaded.size()).send();

        for (int i = 0; i < loaded.size(); i++) {
            LoadedSchematic b = loaded.get(i);
            Placement p = b.placement();
            // Compared by id, so the match does not depend on both lists holding the same object.
            boolean isTarget = target != null && target.id() == b.id();

            Line line = SAY.info(
                            isTarget ? "buildprint.place.list.row.target" : "buildprint.place.list.row",
                            i + 1, b.displayName(), CommandArgs.fmt(new BlockPos(p.originX, p.originY, p.originZ)),
                            p.rotation.degrees())
                    .noPrefix();

            // The number is a handle you can take, not just read — except on the
            // row that is already the target, where there is nothing to take.
            if (!isTarget) {
                // The slot is 1-based, matching the number shown on the row and parsed by
                // `target`.
                line.command("buildprint.place.list.pick", null, "/buildprint place target " + (i + 1));
            }
            line.send();
        }
        return 1;
    }

    private static int target(String raw) {
        List<LoadedSchematic> loaded = builds();
        if (loaded.isEmpty()) return nothingLoaded();

        String arg = raw.trim();
        LoadedSchematic pick = null;

        // A number is a slot, because that is what `/buildprint place list` shows
        // next to each row; a name is a fallback for anyone who'd rather type that.
        try {
            // Any input that parses as an integer is treated only as a slot. Out of range leaves
            // `pick` null, and a build whose name is all digits can only be reached by its slot.
            int slot = Integer.parseInt(arg);
            if (slot >= 1 && slot <= loaded.size()) pick = loaded.get(slot - 1);
        } catch (NumberFormatException notANumber) {
            // The first case-insensitive match in slot order wins, so when two builds share a
            // name, the one with the lower id is picked.
            for (LoadedSchematic b : loaded) {
                if (b.displayName().equalsIgnoreCase(arg)) {
                    pick = b;
                    break;
                }
            }
        }

        if (pick == null) {
            SAY.error("buildprint.place.no_such", arg)
                    .command("buildprint.place.list.show", null, "/buildprint place list")
                    .send();
            return 0;
        }

        // The build is put on screen before it becomes the edit target.
        pick.showForPlacing();
        EditorController.setTarget(pick.id());
        SAY.info("buildprint.place.target", pick.displayName()).send();
        return 1;
    }

    /** Known build names — lists the *loaded* builds, not files on disk. */
    private static CompletableFuture<Suggestions> suggestBuilds(
            CommandContext<?> ctx, SuggestionsBuilder b) {
        List<String> names = new ArrayList<>();
        for (LoadedSchematic s : builds()) names.add(s.displayName());
        return CommandArgs.suggest(names, b);
    }

    // ─────────────────────────────────────────────────────────────────────
    // §4  Moving / turning
    // ─────────────────────────────────────────────────────────────────────

    /**
     * The target, or null after saying why it can't be edited. A locked build
     * refuses every change; {@code rotates} also refuses builds whose
     * orientation is fixed.
     */
    private static LoadedSchematic editable(boolean rotates) {
        // Checks run in a fixed order: no target, then locked, then fixed orientation. The first
        // refusal is the only message the player sees.
        LoadedSchematic target = EditorController.targetBlueprint();
        if (target == null) {
            nothingLoaded();
            return null;
        }
        Placement p = target.placement();
        if (p.isLocked()) {
            SAY.error("buildprint.sync.locked").send();
            return null;
        }
        if (rotates && p.isOrientationFixed()) {
            SAY.error("buildprint.editor.orientation_fixed", target.displayName(),
                            BuildprintBlueprints.ownerName(target.owner()))
                    .send();
            return null;
        }
        return target;
    }

    private static int nothingLoaded() {
        SAY.info("buildprint.place.none", Voice.command("/buildprint place load")).send();
        return 0;
    }

    /** Re-puts the changed build on screen and records it where it stays between sessions. */
    private static void changed(LoadedSchematic target) {
        target.showForPlacing();
        // Saved after every change, so a move, turn or flip persists even if nothing else triggers
        // a save.
        PlacementPersistence.saveCurrent();
    }

    private static int moveTo(BlockPos pos) {
        LoadedSchematic target = editable(false);
        if (target == null) return 0;

        target.placement().setOrigin(pos.getX(), pos.getY(), pos.getZ());
        changed(target);

        SAY.success("buildprint.place.moved_to", target.displayName(), CommandArgs.fmt(pos))
                .send();
        return 1;
    }

    private static int moveBy(int steps, Direction dir) {
        LoadedSchematic target = editable(false);
        if (target == null) return 0;

        Placement p = target.placement();
        // Each axis moves by the direction's unit step times `steps`. For example, 3 steps west
        // (stepX -1) from originX 10 gives 7, with Y and Z unchanged.
        p.setOrigin(
                p.originX + dir.getStepX() * steps,
                p.originY + dir.getStepY() * steps,
                p.originZ + dir.getStepZ() * steps);
        changed(target);

        // The reported position is read back from the placement after `setOrigin`.
        SAY.success(
                        "buildprint.place.moved",
                        target.displayName(),
                        steps,
                        dir.getName(),
                        CommandArgs.fmt(new BlockPos(p.originX, p.originY, p.originZ)))
                .send();
        return 1;
    }

    /** Accepts 90, 180 or 270 degrees. */
    private static int rotate(String degrees) {
        // Only these exact strings are accepted. "0", "360", "-90" or "90.0" fall through to the
        // error.
        return switch (degrees) {
            case "90" -> rotate(1);
            case "180" -> rotate(2);
            case "270" -> rotate(3);
            default -> {
                SAY.error("buildprint.place.bad_degrees", degrees).send();
                yield 0;
            }
        };
    }

    /** Turn by {@code quarters} quarter-turns. */
    private static int rotate(int quarters) {
        LoadedSchematic target = editable(true);
        if (target == null) return 0;

        // The turn is relative to the current rotation, so calling bare `rotate` four times brings
        // the build back to where it started.
        PlacementTransform.rotateInPlace(target, target.placement().rotation.turned(quarters));
        changed(target);

        SAY.success("buildprint.place.rotated", target.displayName(), target.placement().rotation.degrees())
                .send();
        return 1;
    }

    private static int flip() {
        LoadedSchematic target = editable(true);
        if (target == null) return 0;

        // This toggles the flip, and the message reads the flag afterwards to report the new
        // state.
        target.placement().toggleFlip();
        changed(target);

        SAY.success(target.placement().flipped ? "buildprint.editor.flipped" : "buildprint.editor.unflipped",
                        target.displayName())
                .send();
        return 1;
    }

    private static int align() {
        LoadedSchematic target = editable(true);
        if (target == null) return 0;

        // A null from `start` means no alignment began. This method adds no message of its own in
        // that case.
        if (AutoAlignService.start(target) == null) return 0;

        SAY.info("buildprint.place.aligning", target.displayName())
                .command("buildprint.place.align.stop", null, "/buildprint place align stop")
                .send();
        return 1;
    }

    private static int stopAlign() {
        // The cancel is unconditional, and "stopped" is reported even if no alignment was running.
        AutoAlignService.cancel();
        SAY.info("buildprint.place.align.stopped").send();
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    // §5  Loading
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Load must stay under the library root — the argument is a *nested path*
     * like {@code village/tower.litematic}, and without this an absolute path or
     * leading {@code ..} walks off the end of the library.
     */
    private static int load(String relativePath) {
        // The root is made absolute and normalized so that the containment check compares like
        // with like.
        Path root = SchematicLibrary.rootDir().toAbsolutePath().normalize();
        // After normalizing, `..` segments collapse. An absolute argument replaces the root
        // outright when resolved. In both cases the result no longer starts with `root` and is
        // rejected.
        Path target = root.resolve(relativePath.trim()).normalize();
        // `Path.startsWith` compares whole name elements, so a sibling such as `schematics2` does
        // not count as inside `schematics`.
        if (!target.startsWith(root)) {
            SAY.error("buildprint.load.outside").send();
            return 0;
        }
        // This also rejects directories, not only paths that do not exist.
        if (!Files.isRegularFile(target)) {
            SAY.error("buildprint.load.missing", relativePath.trim()).send();
            return 0;
        }
        // Returns 1 once loading has been started. The callback does nothing here.
        SchematicLoader.loadIntoWorld(target, loaded -> {});
        return 1;
    }

    /**
     * Suggests schematic files the library recognises, as paths relative to its
     * root — the same form {@link #load} resolves — so a nested {@code village/}
     * schematic completes and a flat one reads as a bare name.
     */
    private static CompletableFuture<Suggestions> suggestFiles(
            CommandContext<?> ctx, SuggestionsBuilder b) {
        // No normalization is needed here, because every suggestion is relativized against this
        // same root.
        Path root = SchematicLibrary.rootDir();
        if (!Files.isDirectory(root)) return b.buildFuture();

        // Matching is a case-insensitive substring test, not a prefix test, so typing "tower" also
        // finds `village/tower.litematic`.
        String typed = b.getRemaining().toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root, SUGGEST_DEPTH)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString())
                            .isPresent())
                    .map(p ->
                            root.relativize(p).toString().replace('\\', '/'))
                    .filter(rel -> rel.toLowerCase(Locale.ROOT).contains(typed))
                    .sorted()
                    .limit(SUGGEST_LIMIT)
                    .forEach(names::add);
        } catch (IOException | RuntimeException e) {
            // A failed walk is only logged at debug level, so Tab completion never errors out.
            Buildprint.LOGGER.debug("[buildprint] listing schematics for suggestions failed", e);
        }
        for (String n : names) b.suggest(n);
        return b.buildFuture();
    }
}
