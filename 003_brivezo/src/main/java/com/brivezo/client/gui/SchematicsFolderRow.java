package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.NativeFileDialog;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicLibrary;
import com.telrario.common.ui.settings.Settings;
import com.telrario.common.ui.settings.SettingsTab;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The options tab's schematics folder row: the folder {@link SchematicLibrary}
 * uses, as a button-table row. The button opens the native folder picker.
 *
 * <p>After a switch, a chat message offers to copy the old folder's files
 * into the new one.
 */
final class SchematicsFolderRow {

    private SchematicsFolderRow() {}

    static void add(SettingsTab tab) {
        tab.table(Component.translatable("buildprint.config.option.schematics_folder"),
                Component.translatable("buildprint.config.option.schematics_folder.desc"),
                SchematicsFolderRow::lines, Component.empty());
    }

    private static List<Settings.Line> lines() {
        String chosen = ConfigManager.get().schematicsFolder;
        // When the chosen folder is missing, the row shows the configured text rather than a
        // resolved path.
        Component where = SchematicLibrary.chosenMissing()
                ? Component.translatable("buildprint.folder.missing", chosen)
                : Component.literal(SchematicLibrary.rootDir().toAbsolutePath().normalize().toString());
        return List.of(new Settings.Line(where,
                Component.translatable("buildprint.folder.choose"),
                SchematicsFolderRow::choose));
    }

    private static void choose() {
        NativeFileDialog.openFolder(SchematicLibrary.rootDir(),
                Component.translatable("buildprint.folder.dialog").getString(),
                SchematicsFolderRow::switchTo);
    }

    private static void switchTo(Path picked) {
        // Captured before the config changes, since rootDir() resolves from the setting.
        Path before = SchematicLibrary.rootDir();
        String setting = SchematicLibrary.setting(picked, SchematicLibrary.defaultDir());
        // Picking the folder already set writes nothing and posts no message.
        if (setting.equals(ConfigManager.get().schematicsFolder)) return; // setting unchanged
        ConfigManager.get().schematicsFolder = setting;
        ConfigManager.save();
        // Compare resolved folders, not raw settings: a different setting may
        // still point at the same folder.
        Path now = SchematicLibrary.rootDir();
        if (now.equals(before)) return;
        BuildprintClient.VOICE.info("buildprint.folder.switched", now.toString())
                .button("buildprint.folder.copy", "buildprint.folder.copy.tip", () -> copy(before, now))
                .send();
    }

    /** Copies off the client thread, then reports the result in chat. */
    private static void copy(Path from, Path to) {
        // A daemon thread keeps the copy off the client thread and never holds up exit.
        Thread t = new Thread(() -> {
            String key;
            Object arg;
            try {
                int n = SchematicLibrary.copyInto(from, to);
                // Zero copied files gets its own message.
                key = n == 0 ? "buildprint.folder.copied_none" : "buildprint.folder.copied";
                arg = n;
            } catch (Exception e) {
                Buildprint.LOGGER.warn("BuildPrint: couldn't copy {} into {}", from, to, e);
                key = "buildprint.folder.copy_failed";
                // Some exceptions carry no message, so the class name stands in.
                arg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            // Back on the client thread to post the result.
            String messageKey = key;
            Object argValue = arg;
            Minecraft.getInstance().execute(
                    () -> BuildprintClient.VOICE.info(messageKey, argValue).send());
        }, "buildprint-folder-copy");
        t.setDaemon(true);
        t.start();
    }
}
