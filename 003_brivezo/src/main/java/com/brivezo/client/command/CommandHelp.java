/*
 * Builds the single `Help` tree that `BuildprintCommands` attaches to the `/buildprint` root and
 * also uses for the bare `/buildprintdebug`. Its entries are names and argument hints only and
 * register no commands, so they must be kept in step with the Brigadier trees by hand. The debug
 * toggles are given suppliers that read the same flags the `/buildprintdebug` setters write, so
 * the help reads each flag's current state from there.
 */
package com.brivezo.client.command;

import com.brivezo.DebugFlags;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.debug.Profiler;
import com.telrario.common.feedback.Help;

/**
 * The help tree for {@code /buildprint} and {@code /buildprintdebug},
 * written out by hand: topics, their commands and their order.
 */
final class CommandHelp {

    /**
     * The topic names are looked up elsewhere: bare `/buildprintdebug` calls `HELP.topic("debug",
     * 1)`, so renaming the `debug` topic here breaks that command. The `.root` strings name the
     * command prefix of a topic's entries, and each must match the literal path under which those
     * commands are registered.
     */
    static final Help HELP =
            Help.builder(BuildprintClient.VOICE, "buildprint")
                    .topic("start")
                        .cmd("onboarding").cmd("config")
                        .cmd("reset", "[part]").cmd("report").cmd("undo")
                    .topic("materials")
                        .run("materials").run("gather")
                    .topic("editor")
                        .root("buildprint editor").folded()
                        .run("open").run("close").run("camera")
                        .cmd("tool", "<tool>")
                    .topic("select")
                        .root("buildprint select").folded()
                        .cmd("pos1", "[x y z]").cmd("pos2", "[x y z]").cmd("magic", "[x y z]")
                        .cmd("new", "[x y z]").cmd("region", "<n|next>")
                        .cmd("delete", "[n]").run("clear")
                        .cmd("grow", "<n> [dir]").cmd("shrink", "<n> [dir]").cmd("move", "<n> [dir]")
                        .run("list").cmd("save", "<name>")
                    .topic("place")
                        .root("buildprint place").folded()
                        .cmd("load", "< file>").run("list")
                        .cmd("target", "<n|name>")
                        .run("here").cmd("at", "[x y z]").cmd("move", "<n> [dir]")
                        .cmd("rotate", "[90|180|270]").run("flip").cmd("align", "[stop]")
                    .topic("server")
                        .cmd("rules").cmd("sessions")
                    .topic("debug")
                        .root("buildprintdebug").folded()
                        .run("report")
                        .toggle("dirlog", DebugFlags::logDirectionalPlacement)
                        .toggle("printlog", DebugFlags::logPrinter)
                        .toggle("profiler", () -> Profiler.ENABLED)
                        .toggle("hardcoded", DebugFlags::useVanillaFastPaths)
                    .build();

    private CommandHelp() {}
}
