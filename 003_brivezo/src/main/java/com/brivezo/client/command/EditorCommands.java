/*
 * Builds the `/buildprint editor` subtree. `node()` returns it, and `BuildprintCommands` attaches
 * it to the `/buildprint` root. Each handler asks `EditorMode.isActive` or `EditorController`
 * whether the editor is open, then calls `EditorController` to open, close, switch the camera or
 * select a tool slot. Tool words are read from `ToolRegistry.ordered()` on every suggestion and
 * every lookup, so slots in the registry at call time are offered without registering the command
 * again. Refusals answer in chat and return 0.
 */
package com.brivezo.client.command;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.ToolRegistry;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.telrario.common.feedback.Voice;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The {@code /buildprint editor …} tree: opening, closing, switching the
 * camera and picking a tool through {@link EditorController}.
 */
final class EditorCommands {

    /** Shared voice for all command feedback. */
    private static final Voice SAY = BuildprintClient.VOICE;

    private EditorCommands() {}

    static <S> LiteralArgumentBuilder<S> node() {
        return LiteralArgumentBuilder.<S>literal("editor")
            .executes(c -> handleToggle())
            .then(LiteralArgumentBuilder.<S>literal("open")
                .executes(c -> handleOpen()))
            .then(LiteralArgumentBuilder.<S>literal("close")
                .executes(c -> handleClose()))
            .then(LiteralArgumentBuilder.<S>literal("camera")
                .executes(c -> handleCamera()))
            .then(LiteralArgumentBuilder.<S>literal("tool")
                .then(RequiredArgumentBuilder.<S, String>argument("tool", StringArgumentType.greedyString())
                .suggests((c, b) -> CommandArgs.suggest(toolNames(), b))
                .executes(c -> handleTool(StringArgumentType.getString(c, "tool")))));
    }

    /**
     * The bare command is a toggle: it tries to close first, and a true result ends there.
     * Otherwise it opens the editor; a failed open returns 0 with no message from this method.
     */
    private static int handleToggle() {
        Minecraft mc = Minecraft.getInstance();
        if (EditorController.close(mc)) return Command.SINGLE_SUCCESS;
        return EditorController.open(mc) ? Command.SINGLE_SUCCESS : 0;
    }

    private static int handleOpen() {
        // Unlike the bare toggle, an explicit `open` while the editor is active does not close it.
        // It reports that the editor is already open instead.
        if (EditorMode.isActive()) { SAY.info("buildprint.editor.cmd.already_open").send(); return 0; }
        return EditorController.open(Minecraft.getInstance()) ? Command.SINGLE_SUCCESS : 0;
    }

    private static int handleClose() {
        if (!EditorController.close(Minecraft.getInstance())) {
            SAY.info("buildprint.editor.cmd.not_open").send();
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int handleCamera() {
        // Switching the camera needs an open editor; otherwise the player gets the `notOpen` reply
        // with its button for opening the editor.
        if (!EditorMode.isActive()) return notOpen();
        EditorController.switchCamera(Minecraft.getInstance());
        return Command.SINGLE_SUCCESS;
    }

    /** Every slot's typed name, built fresh on each call. */
    private static List<String> toolNames() {
        List<String> out = new ArrayList<>();
        for (ToolRegistry.Slot s : ToolRegistry.ordered()) out.add(shortName(s));
        return out;
    }

    /** The word you'd type: a built-in slot's tool id, otherwise the slot id. */
    private static String shortName(ToolRegistry.Slot slot) {
        // For a built-in slot, the typed word is its tool's id, not the slot id. `handleTool`
        // accepts either one.
        return slot instanceof ToolRegistry.BuiltIn b ? b.tool().id() : slot.id();
    }

    private static int handleTool(String raw) {
        if (!EditorMode.isActive()) return notOpen();
        // The argument is greedy, so spaces may surround it. Matching ignores case and takes the
        // first slot in registry order whose short name or id matches, so when two slots share a
        // word, the earlier slot wins.
        String arg = raw.trim();
        for (ToolRegistry.Slot slot : ToolRegistry.ordered()) {
            if (shortName(slot).equalsIgnoreCase(arg) || slot.id().equalsIgnoreCase(arg)) {
                EditorController.selectSlot(slot);
                return Command.SINGLE_SUCCESS;
            }
        }
        // When no slot matches, the error lists every currently typeable tool name, joined with
        // commas.
        SAY.error("buildprint.editor.cmd.no_tool", arg, String.join(", ", toolNames())).send();
        return 0;
    }

    private static int notOpen() {
        // Any command that needs the editor answers this way: an info line plus a clickable
        // command that opens it.
        SAY.info("buildprint.editor.cmd.not_open")
                .command("buildprint.editor.cmd.open", null, "/buildprint editor open")
                .send();
        return 0;
    }
}
