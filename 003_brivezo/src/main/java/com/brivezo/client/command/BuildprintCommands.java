/*
 * Registers two Brigadier command trees on the given dispatcher: the player-facing `/buildprint`
 * root and the developer `/buildprintdebug` root. Under `/buildprint`, the editor, select and
 * place branches come from their own builders, and the other words each call one client action.
 * Under `/buildprintdebug`, a report command and four debug flags sit behind the shared `set…`
 * methods. Each of those methods flips its flag, logs the change to the game log and then answers
 * in chat through `sendToggled`. Handlers return `Command.SINGLE_SUCCESS` when they act and 0 when
 * they refuse.
 */
package com.brivezo.client.command;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.debug.DiagnosticReport;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.gui.SyncScreen;
import com.brivezo.client.paste.PasteService;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.config.Pack;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.telrario.common.feedback.Tone;
import com.telrario.common.feedback.Voice;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.hooks.CommandOutput;
import com.telrario.common.onboarding.Onboarding;
import com.telrario.common.report.Reports;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public final class BuildprintCommands {

    /** Shared voice for all command feedback. */
    private static final Voice SAY = BuildprintClient.VOICE;

    private BuildprintCommands() {}

    public static <S> void register(CommandDispatcher<S> dispatcher,
                                     CommandBuildContext ctx,
                                     CommandOutput<S> out) {
        // ===== player-facing =====
        LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("buildprint");
        // This runs on the builder before `dispatcher.register`, which builds the node from that
        // builder, so whatever the help attaches becomes part of the registered `/buildprint`
        // node.
        CommandHelp.HELP.attach(root);
        dispatcher.register(root
            // /buildprint editor …
            .then(EditorCommands.node())
            // /buildprint select … / place …
            .then(SelectionCommands.node())
            .then(PlaceCommands.node())
            // /buildprint materials
            .then(LiteralArgumentBuilder.<S>literal("materials")
                .executes(c -> { BuildprintClient.openMaterialsFromChat(); return Command.SINGLE_SUCCESS; }))
            .then(LiteralArgumentBuilder.<S>literal("gather")
                .executes(c -> { BuildprintClient.toggleGathering(); return Command.SINGLE_SUCCESS; }))
            .then(LiteralArgumentBuilder.<S>literal("onboarding")
                .executes(c -> { Onboarding.open("buildprint"); return Command.SINGLE_SUCCESS; }))
            .then(ClientHooks.configCommand("buildprint"))
            .then(ClientHooks.resetCommand("buildprint", out))
            .then(LiteralArgumentBuilder.<S>literal("report")
                .executes(c -> Reports.command("buildprint", ""))
                .then(RequiredArgumentBuilder.<S, String>argument("error", StringArgumentType.greedyString())
                    .executes(c -> Reports.command("buildprint",
                            StringArgumentType.getString(c, "error")))))
            .then(LiteralArgumentBuilder.<S>literal("rules")
                .executes(c -> { PolicyRules.openScreen(); return Command.SINGLE_SUCCESS; }))
            // Build Together sessions, unless the pack refuses them.
            .then(LiteralArgumentBuilder.<S>literal("sessions")
                .executes(c -> {
                    // When the pack refuses Build Together, no screen opens and no message is
                    // sent, yet the command still returns success.
                    if (!Pack.refuse("build_together")) SyncScreen.openFromChat();
                    return Command.SINGLE_SUCCESS;
                }))
            .then(LiteralArgumentBuilder.<S>literal("undo")
                .executes(c -> handleUndo()))
        );

        // ===== developer =====
        // One toggle per flag; bare toggles, on/off force.
        dispatcher.register(LiteralArgumentBuilder.<S>literal("buildprintdebug")
            // Bare, it shows the debug help page.
            .executes(c -> CommandHelp.HELP.topic("debug", 1))
            .then(LiteralArgumentBuilder.<S>literal("report")
                .executes(c -> handleReport()))
            .then(LiteralArgumentBuilder.<S>literal("dirlog")
                .executes(c -> setDirLog(!DebugFlags.logDirectionalPlacement()))
                .then(LiteralArgumentBuilder.<S>literal("on").executes(c -> setDirLog(true)))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(c -> setDirLog(false))))
            .then(LiteralArgumentBuilder.<S>literal("printlog")
                .executes(c -> setPrintLog(!DebugFlags.logPrinter()))
                .then(LiteralArgumentBuilder.<S>literal("on").executes(c -> setPrintLog(true)))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(c -> setPrintLog(false))))
            .then(LiteralArgumentBuilder.<S>literal("profiler")
                .executes(c -> setProfiler(!Profiler.ENABLED))
                .then(LiteralArgumentBuilder.<S>literal("on").executes(c -> setProfiler(true)))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(c -> setProfiler(false))))
            .then(LiteralArgumentBuilder.<S>literal("hardcoded")
                .executes(c -> setHardcoded(!DebugFlags.useVanillaFastPaths()))
                .then(LiteralArgumentBuilder.<S>literal("on").executes(c -> setHardcoded(true)))
                .then(LiteralArgumentBuilder.<S>literal("off").executes(c -> setHardcoded(false)))));
    }

    /** Undo the last paste, unless {@link PasteService#undoRefusal} gives a reason not to. */
    private static int handleUndo() {
        // `undoRefusal` decides first: null means undo may go ahead, and any other value is the
        // reason shown to the player as an error, with a result of 0.
        Minecraft mc = Minecraft.getInstance();
        Component refusal = PasteService.undoRefusal(mc);
        if (refusal != null) {
            SAY.line(Tone.ERROR, refusal).send();
            return 0;
        }
        // Read the name before undoing.
        String what = PasteService.undoName();
        // A failed undo returns 0 with no chat message from this method. The name was read on the
        // line above because it is needed for the "started" message after the undo has begun.
        if (!PasteService.undo()) return 0;
        SAY.info("buildprint.paste.undo.started", what).send();
        return Command.SINGLE_SUCCESS;
    }

    /** Write a diagnostic report into the game log. */
    private static int handleReport() {
        // `writeToLog` returns a file count, and that count goes into the success message. The two
        // banner strings are passed as further message arguments.
        int files = DiagnosticReport.writeToLog();
        SAY.success("buildprint.debug.report.written",
                files, "===== diagnostic report =====", "===== end report =====").send();
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Each setter does three steps in the same order: set the flag, log the new state, then answer
     * in chat. A bare toggle passes the negation of the current value, so `/buildprintdebug
     * dirlog` flips the flag, while `on` and `off` force it.
     */
    private static int setDirLog(boolean on) {
        DebugFlags.setLogDirectionalPlacement(on);
        Buildprint.LOGGER.info("[buildprint] dirlog {}", on ? "ENABLED" : "disabled");
        sendToggled("dirlog", on);
        return Command.SINGLE_SUCCESS;
    }

    private static int setPrintLog(boolean on) {
        DebugFlags.setLogPrinter(on);
        Buildprint.LOGGER.info("[buildprint] printlog {}", on ? "ENABLED" : "disabled");
        sendToggled("printlog", on);
        return Command.SINGLE_SUCCESS;
    }

    private static int setProfiler(boolean on) {
        // Unlike the other flags, the profiler is a public static field written directly. `reset`
        // runs only when the profiler is switched on, not when it is switched off.
        Profiler.ENABLED = on;
        if (on) Profiler.reset();
        Buildprint.LOGGER.info("[buildprint] profiler {} — spikes >5ms and a snapshot every 3s go to this log",
                on ? "ENABLED" : "disabled");
        sendToggled("profiler", on);
        return Command.SINGLE_SUCCESS;
    }

    private static int setHardcoded(boolean on) {
        // The command word `hardcoded` maps to the vanilla fast-path flag. `on` means the fast
        // paths are used, which the log line labels as the default, and `off` selects the general
        // path.
        DebugFlags.setVanillaFastPaths(on);
        Buildprint.LOGGER.info("[buildprint] vanilla-fast-paths {}", on ? "ON (default)" : "OFF (general path)");
        sendToggled("hardcoded", on);
        return Command.SINGLE_SUCCESS;
    }

    /** Every toggle answers the same way: the new state, plus a command to flip it back. */
    private static void sendToggled(String name, boolean on) {
        // Example: `name` = "profiler" and `on` = true give key "buildprint.debug.profiler.on",
        // toggle "/buildprintdebug profiler off" and button label key "buildprint.debug.turn_off".
        // Each debug command name therefore needs both a `.on` and an `.off` translation key.
        String key = "buildprint.debug." + name + (on ? ".on" : ".off");
        String toggle = "/buildprintdebug " + name + (on ? " off" : " on");
        SAY.info(key)
                .command(on ? "buildprint.debug.turn_off" : "buildprint.debug.turn_on", null, toggle)
                .send();
    }
}
