package com.brivezo.client.paste;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.telrario.common.edit.EditBackend;
import com.telrario.common.edit.EditJob;
import com.telrario.common.edit.EditPlan;
import com.telrario.common.edit.Edits;
import com.telrario.common.feedback.Tone;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Paste driver.
 * <p>
 * Owns paste, container filling and undo: method choice, the one running job, its progress
 * and the undo history all live here.
 */
public final class PasteService {

    /** How many undo steps are kept. */
    private static final int HISTORY = 10;

    /** A finished edit that can still be undone. */
    private record Done(String name, int buildId, int placementVersion,
                        EditBackend backend, EditJob job, Object connection,
                        boolean contents) {}

    /** What undoing the latest step would revert for a given build. */
    public enum UndoKind {
        NONE,
        PASTE,
        FILL
    }

    /**
     * Steps are added at the back and trimmed from the front, so the newest step is always last.
     * Only the last one is ever offered for undo.
     */
    private static final Deque<Done> history = new ArrayDeque<>();

    /** The plan being built on the background pool, so the game does not freeze. */
    private static CompletableFuture<EditPlan> planning;
    private static String runningName;
    private static EditBackend runningBackend;
    private static EditJob running;
    private static boolean runningIsUndo;
    private static int runningBuildId, runningPlacementVersion;
    private static boolean runningIsContents; // true while filling containers
    private static Object runningConnection;
    private static int ticks;
    /** Ticks after which a running paste is reported as slow. */
    private static final int SLOW_TICKS = 100;
    private static Component lastResult;
    private static boolean pendingReplace; // replace setting for the plan being built

    private PasteService() {
    }

    /**
     * This drops the planning future and the running job without cancelling them, and forgets
     * every undo step.
     */
    public static void reset() {
        planning = null;
        running = null;
        runningBackend = null;
        history.clear();
        lastResult = null;
    }

    // --- Methods: the registry chooses, this just asks ---

    /** The chosen method if one is set and available here, else the automatic one. */
    public static EditBackend backend(Minecraft mc) {
        EditBackend chosen = chosenBackend(mc);
        return chosen != null ? chosen : autoBackend(mc);
    }

    /** The method used when none is chosen. */
    public static EditBackend autoBackend(Minecraft mc) {
        return Edits.auto(mc);
    }

    /** The method picked in the config if it is available here, else null. */
    public static EditBackend chosenBackend(Minecraft mc) {
        EditBackend picked = Edits.byId(ConfigManager.get().pasteMethod);
        return picked != null && picked.available(mc) ? picked : null;
    }

    /** Methods available here. */
    public static List<EditBackend> availableBackends(Minecraft mc) {
        return Edits.available(mc);
    }

    /** Steps to the next available method; after the last one it goes back to auto. */
    public static void cycleMethod(Minecraft mc) {
        List<EditBackend> ways = availableBackends(mc);
        EditBackend chosen = chosenBackend(mc);
        // A chosen method missing from the list gives -1, the same as auto, so the cycle restarts
        // at the first method.
        int at = chosen == null ? -1 : ways.indexOf(chosen);
        // With three methods and the third chosen, at + 1 is 3, which is not below 3, so the
        // setting returns to auto.
        ConfigManager.get().pasteMethod = at + 1 < ways.size() ? ways.get(at + 1).id() : "auto";
        ConfigManager.save();
    }

    // --- Reasons ---

    /** Whether pasting is offered at all: policy, creative mode and some method to use. */
    public static boolean offered(Minecraft mc) {
        return mc != null && mc.player != null
                && PolicyRules.allows(PolicyFeature.PASTE)
                && mc.player.isCreative()
                && backend(mc) != null;
    }

    /**
     * Why a paste is refused, or null if it may go ahead. Container filling has its own
     * check in {@link #containersRefusal}.
     */
    public static Component refusal(Minecraft mc, LoadedSchematic loaded) {
        Component no = baseRefusal(mc, loaded);
        if (no == null && backend(mc) == null) {
            no = Component.translatable("buildprint.paste.refuse.no_method");
        }
        return no;
    }

    /**
     * Checks shared by paste and container filling: world, policy, creative mode, the one
     * running job, dimension and visibility.
     */
    private static Component baseRefusal(Minecraft mc, LoadedSchematic loaded) {
        if (mc.player == null || mc.level == null) {
            return Component.translatable("buildprint.paste.refuse.no_world");
        }
        if (!PolicyRules.allows(PolicyFeature.PASTE)) {
            return Component.translatable("buildprint.paste.refuse.policy");
        }
        if (!mc.player.isCreative()) {
            return Component.translatable("buildprint.paste.refuse.creative");
        }
        if (busy()) {
            return Component.translatable("buildprint.paste.refuse.busy");
        }
        if (loaded != null) {
            // A build with no recorded dimension passes this check in any dimension.
            String dim = mc.level.dimension().identifier().toString();
            if (loaded.dimension() != null && !loaded.dimension().equals(dim)) {
                return Component.translatable("buildprint.paste.refuse.dimension");
            }
            if (!loaded.isVisible()) {
                return Component.translatable("buildprint.paste.refuse.hidden");
            }
        }
        return null;
    }

    /** A paste is being planned or running. */
    public static boolean busy() {
        return planning != null || running != null;
    }

    public static float progress() {
        // This returns 0 while the plan is still being built, -1 when idle, and the job's own
        // fraction otherwise.
        return planning != null ? 0f : running == null ? -1f : running.progress();
    }

    public static boolean runningIsUndo() {
        return runningIsUndo;
    }

    public static boolean runningIsContents() {
        return runningIsContents;
    }

    /** Result of the last paste, fill or undo. */
    public static Component lastResult() {
        return lastResult;
    }

    /** Name of the latest undoable step on this connection, or null if there is none. */
    public static String undoName() {
        Done d = latestUndoable();
        return d == null ? null : d.name();
    }

    /** The latest history entry, if it was made on the current connection. */
    private static Done latestUndoable() {
        Done d = history.peekLast();
        // Connections are compared by identity, so steps made in another world or on another
        // server stay in the history but are not offered.
        return d != null && d.connection() == connection() ? d : null;
    }

    // --- Paste ---

    /** Pastes the build, or says why not. */
    public static void paste(LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        Component no = refusal(mc, loaded);
        if (no != null) {
            say(mc, no.copy().withStyle(ChatFormatting.GOLD));
            return;
        }
        BuildprintConfig cfg = ConfigManager.get();
        // Air is only placed when replace is on as well.
        boolean replace = cfg.pasteReplace;
        boolean air = cfg.pasteAir && replace;
        PastePlan.View view = PastePlan.View.of(loaded);

        // These fields are set before planning starts because cancel and startPlanned read
        // runningName, runningBackend and runningConnection while no job is running yet.
        runningName = SchematicLibrary.displayName(loaded.displayName());
        runningBuildId = loaded.id();
        runningPlacementVersion = loaded.placement().version();
        runningBackend = backend(mc);
        runningIsUndo = false;
        runningIsContents = false;
        runningConnection = connection();
        lastResult = null;
        ticks = 0;
        Buildprint.LOGGER.info("BuildPrint paste: '{}' with {} (air {}, replace {})",
                runningName, runningBackend.id(), air, replace);

        // Entities are read here, before the plan is built on the background pool.
        List<CompoundTag> entities = PastePlan.entities(loaded, view);
        planning = CompletableFuture.supplyAsync(
                () -> PastePlan.build(loaded, view, air, entities), Util.backgroundExecutor());
        // Only startPlanned reads this flag, when it starts the finished plan.
        pendingReplace = replace;
    }

    /** Why filling containers is refused, or null if it may go ahead. */
    public static Component containersRefusal(Minecraft mc, LoadedSchematic loaded) {
        Component no = baseRefusal(mc, loaded);
        return no != null ? no : containersBackend(mc) == null
                ? Component.translatable("buildprint.paste.refuse.no_contents_method") : null;
    }

    /**
     * Method for filling containers: singleplayer, then server, then data commands if they
     * may be run. A chosen method rules out the other two.
     */
    private static EditBackend containersBackend(Minecraft mc) {
        EditBackend chosen = chosenBackend(mc);
        boolean manual = chosen != null;
        // With nothing chosen, the order is singleplayer, then server, then data commands. A
        // chosen method other than these two goes straight to data commands or none.
        if ((manual && chosen != Edits.SINGLEPLAYER) || !Edits.SINGLEPLAYER.available(mc)) {
            if ((manual && chosen != Edits.SERVER) || !Edits.SERVER.available(mc)) {
                return Edits.canRunData(mc) ? Edits.COMMANDS : null;
            }
            return Edits.SERVER;
        }
        return Edits.SINGLEPLAYER;
    }

    /** Fills the containers of the placed build with their contents, as the running job. */
    public static void fillContainers(LoadedSchematic loaded) {
        Minecraft mc = Minecraft.getInstance();
        Component no = containersRefusal(mc, loaded);
        if (no != null) {
            say(mc, no.copy().withStyle(ChatFormatting.GOLD));
            return;
        }
        // Unlike a paste, the fill plan is built on this thread from the live level, and the job
        // starts at once with no planning stage.
        EditPlan plan = PastePlan.containers(loaded, PastePlan.View.of(loaded), mc.level);
        runningName = SchematicLibrary.displayName(loaded.displayName());
        if (plan.size() == 0) {
            lastResult = Component.translatable("buildprint.paste.result.no_containers");
            say(mc, lastResult.copy().withStyle(ChatFormatting.GRAY));
            return;
        }
        runningBuildId = loaded.id();
        runningPlacementVersion = loaded.placement().version();
        runningBackend = containersBackend(mc);
        runningIsUndo = false;
        runningIsContents = true;
        runningConnection = connection();
        lastResult = null;
        ticks = 0;
        // The commands path merges data into the containers; other methods run the plan with replace.
        running = runningBackend == Edits.COMMANDS
                ? Edits.dataMerge(plan) : runningBackend.start(mc, plan, true);
        Buildprint.LOGGER.info("BuildPrint paste: filling {} containers of '{}' with {}",
                plan.size(), runningName, runningBackend.id());
    }

    /** What undoing the latest step would revert for this build, if that step belongs to it. */
    public static UndoKind undoFor(LoadedSchematic loaded) {
        Done d = latestUndoable();
        if (d == null || loaded == null || d.buildId() != loaded.id()) {
            return UndoKind.NONE;
        }
        return d.contents() ? UndoKind.FILL : UndoKind.PASTE;
    }

    public static boolean undoStillInPlace(LoadedSchematic loaded) {
        Done d = latestUndoable();
        // A changed placement version means the build has been moved since the step, so undoing it
        // would not match what is shown.
        return d != null && loaded != null && d.buildId() == loaded.id()
                && d.placementVersion() == loaded.placement().version();
    }

    /** Why an undo is refused, or null if it may go ahead. */
    public static Component undoRefusal(Minecraft mc) {
        // Nothing to undo is checked first so that undo() can tell this case apart and stay
        // silent.
        if (latestUndoable() == null) {
            return Component.translatable("buildprint.paste.undo.none");
        }
        if (busy()) {
            return Component.translatable("buildprint.paste.refuse.busy");
        }
        if (mc.player == null || !mc.player.isCreative()) {
            return Component.translatable("buildprint.paste.refuse.creative");
        }
        return null;
    }

    /** Undoes the latest step. */
    public static boolean undo() {
        Minecraft mc = Minecraft.getInstance();
        Component no = undoRefusal(mc);
        if (no != null) {
            // With nothing to undo, nothing is said.
            if (latestUndoable() != null) {
                say(mc, no.copy().withStyle(ChatFormatting.GOLD));
            }
            return false;
        }
        Done d = latestUndoable();
        EditJob undo = d.job().undoJob();
        // The step leaves the history before its undo job runs. The undo itself is never recorded,
        // so there is no redo.
        history.pollLast();
        if (undo == null) {
            // nothing to put back; the step is dropped anyway
            return false;
        }
        running = undo;
        runningBuildId = d.buildId();
        // an undone fill is reported as such
        runningIsContents = d.contents();
        runningName = d.name();
        runningBackend = d.backend();
        runningIsUndo = true;
        runningConnection = d.connection();
        lastResult = null;
        ticks = 0;
        return true;
    }

    public static void cancel() {
        if (planning != null) {
            // With false the background task is not interrupted. It may still finish, but its plan
            // is ignored because planning is already null.
            planning.cancel(false);
            planning = null;
            lastResult = Component.translatable("buildprint.paste.result.cancelled", runningName);
        } else if (running != null) {
            // A cancelled job still finishes through tick and finish, so a part-way paste keeps
            // its undo step.
            running.cancel();
        }
    }

    /** Called each tick: starts a finished plan, drives the running job and reports progress. */
    public static void tick(Minecraft mc) {
        if (mc.player != null) {
            Component slowed = Edits.takeNote();
            if (slowed != null) {
                say(mc, slowed.copy().withStyle(ChatFormatting.GOLD));
            }
        }
        if (planning != null && planning.isDone()) {
            startPlanned(mc);
        }
        if (running == null) {
            return;
        }
        // A job started on another connection is dropped.
        if (connection() != runningConnection) {
            // The job is dropped here without a result, a history entry or a cleared bar.
            running = null;
            return;
        }
        // Leaving creative cancels a paste or fill, but an undo is let finish.
        if (!runningIsUndo && mc.player != null && !mc.player.isCreative() && !running.finished()) {
            // The job is still ticked below so that it can wind down and report as cancelled.
            running.cancel();
        }
        running.tick(mc);
        if (running.finished()) {
            finish(mc);
            return;
        }
        ticks++;
        // Once a paste runs long, say so and offer to stop it.
        if (ticks == SLOW_TICKS && !runningIsUndo && mc.player != null) {
            EditJob mine = running;
            BuildprintClient.VOICE.line(Tone.INFO,
                    Component.translatable("buildprint.paste.slow",
                            runningName, runningBackend.name()).withStyle(ChatFormatting.GRAY))
                    .danger("buildprint.paste.stop", "buildprint.paste.cancel.tip", () -> {
                        // The button may be pressed long after this job has ended. The identity
                        // check keeps it from stopping a later job.
                        if (running == mine && !mine.finished()) {
                            mine.cancel();
                        }
                    })
                    .send();
        }
        // The bar is refreshed every 10 ticks. A progress of 0.456 shows as 46.
        if (ticks % 10 == 0 && mc.player != null) {
            BuildprintClient.VOICE.bar(Component.translatable(
                    runningIsUndo ? "buildprint.paste.progress.undo"
                            : runningIsContents ? "buildprint.paste.progress.fill"
                            : "buildprint.paste.progress",
                    runningName, Math.round(running.progress() * 100))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static void startPlanned(Minecraft mc) {
        EditPlan plan;
        try {
            plan = planning.join();
        } catch (RuntimeException e) {
            // The trace goes to the log; the message names only the exception type.
            Buildprint.LOGGER.warn("BuildPrint paste: could not work out the blocks", e);
            planning = null;
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            lastResult = Component.translatable(
                    "buildprint.paste.result.failed", runningName, cause.getClass().getSimpleName());
            say(mc, lastResult.copy().withStyle(ChatFormatting.RED));
            return;
        }
        // This must be cleared before refusal() is called below, or busy() would refuse the plan's
        // own start.
        planning = null;
        if (plan.size() == 0) {
            lastResult = Component.translatable("buildprint.paste.result.empty");
            say(mc, lastResult.copy().withStyle(ChatFormatting.GRAY));
            return;
        }
        // A policy cap on the plan size, if one is set.
        int cap = PolicyRules.pasteMaxBlocks();
        // A cap of 0 or less means no limit.
        if (cap > 0 && plan.size() > cap) {
            lastResult = Component.translatable("buildprint.paste.result.too_big", plan.size(), cap);
            say(mc, lastResult.copy().withStyle(ChatFormatting.GOLD));
            return;
        }
        // Check again now that the plan is ready: the rules, and the method still usable on this connection.
        Component no = refusal(mc, null);
        // The method was captured when the paste was asked for, so it may have gone away while the
        // plan was being built.
        if (no == null && (!runningBackend.available(mc) || connection() != runningConnection)) {
            no = Component.translatable("buildprint.paste.refuse.no_method");
        }
        if (no != null) {
            lastResult = no;
            say(mc, no.copy().withStyle(ChatFormatting.GOLD));
            return;
        }
        running = runningBackend.start(mc, plan, pendingReplace);
        if (plan.unknownBlocks() > 0) {
            say(mc, Component.translatable(
                    "buildprint.paste.note.unknown", plan.unknownBlocks()).withStyle(ChatFormatting.GRAY));
        }
    }

    private static void finish(Minecraft mc) {
        EditJob job = running;
        // Clearing this first makes busy() false, so the undo offered below can start right away.
        // The other running fields still describe the finished job.
        running = null;
        Done added = null;
        if (runningIsUndo) {
            lastResult = job.error() != null
                    ? Component.translatable("buildprint.paste.result.undo_failed", runningName, job.error())
                    : Component.translatable(runningIsContents
                            ? "buildprint.paste.result.unfilled" : "buildprint.paste.result.undone",
                            runningName, job.changed());
        } else {
            // Undo is kept when something changed or the job was cancelled part way, and the job can be undone.
            if ((job.changed() > 0 || job.entitiesPlaced() > 0 || job.cancelled()) && job.undoable()) {
                added = new Done(runningName, runningBuildId, runningPlacementVersion,
                        runningBackend, job, runningConnection, runningIsContents);
                history.addLast(added);
                // Once an eleventh step is added, the oldest one is dropped.
                while (history.size() > HISTORY) {
                    history.pollFirst();
                }
            }
            if (job.error() != null) {
                lastResult = Component.translatable(
                        "buildprint.paste.result.failed", runningName, job.error());
            } else if (job.cancelled()) {
                lastResult = Component.translatable("buildprint.paste.result.cancelled", runningName);
            } else if (runningIsContents) {
                lastResult = Component.translatable(
                        job.undoable() ? "buildprint.paste.result.filled"
                                : "buildprint.paste.result.filled_no_undo",
                        job.changed(), runningName,
                        runningBackend == Edits.COMMANDS
                                ? Component.translatable("buildprint.paste.method.data") : runningBackend.name());
            } else {
                // The message key and its arguments depend on placed entities and skipped blocks.
                String key = PasteResultKey.done(job.entitiesPlaced(), job.skipped());
                // There are four argument shapes, and each must match the key PasteResultKey picks
                // for the same entity and skipped counts.
                lastResult = job.entitiesPlaced() > 0
                        ? job.skipped() > 0
                                ? Component.translatable(key, runningName, job.changed(), job.entitiesPlaced(),
                                        runningBackend.name(), job.skipped())
                                : Component.translatable(key, runningName, job.changed(),
                                        job.entitiesPlaced(), runningBackend.name())
                        : job.skipped() > 0
                                ? Component.translatable(key, runningName, job.changed(),
                                        runningBackend.name(), job.skipped())
                                : Component.translatable(key, runningName, job.changed(),
                                        runningBackend.name());
            }
        }
        Buildprint.LOGGER.info("BuildPrint paste: {}", lastResult.getString());
        if (added != null && job.error() == null) {
            // The result line offers undo, which only works while this step is still the latest.
            Done mine = added;
            String name = runningName;
            if (mc.player != null) {
                BuildprintClient.VOICE.line(Tone.INFO,
                        lastResult.copy().withStyle(ChatFormatting.GRAY))
                        .danger("buildprint.paste.undo", "buildprint.paste.undo.line_tip", () -> {
                            // Undo only ever reverts the latest step, so a button from an older
                            // result refuses rather than undoing something else.
                            if (latestUndoable() != mine) {
                                say(mc, Component.translatable("buildprint.paste.undo.not_latest", name)
                                        .withStyle(ChatFormatting.GOLD));
                            } else {
                                undo();
                            }
                        })
                        .send();
            }
        } else {
            // Without an undo button the result goes out as a plain line, red on error.
            say(mc, lastResult.copy().withStyle(
                    job.error() != null ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        if (job.note() != null) {
            say(mc, Component.literal(job.note()).withStyle(ChatFormatting.GRAY));
        }
        // Skipped entities of a successful paste are reported once.
        if (!runningIsUndo && !runningIsContents && job.error() == null && !job.cancelled()
                && job.entitiesSkipped() > 0 && job.entityNote() != null) {
            say(mc, Component.literal(job.entityNote()).withStyle(ChatFormatting.GRAY));
        }
        if (mc.player != null) {
            BuildprintClient.VOICE.bar(Component.empty());
        }
    }

    private static Object connection() {
        Minecraft mc = Minecraft.getInstance();
        // In singleplayer the integrated server stands for the connection, otherwise the client's
        // network connection. The value may be null when neither exists.
        return mc.hasSingleplayerServer() ? mc.getSingleplayerServer() : mc.getConnection();
    }

    private static void say(Minecraft mc, Component message) {
        // With no player nothing is shown, but lastResult still holds the message.
        if (mc.player == null) return;
        BuildprintClient.VOICE.line(Tone.INFO, message).send();
    }
}
