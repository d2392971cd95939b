/*
 * Checks the settings row that moves the schematics library to another folder, in the started
 * game. The row's private static switchTo and copy are called by reflection. printed captures
 * standard output, where the game's chat lines appear, so the messages can be checked. The
 * config's folder and the test file are restored in finally.
 */
package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.BuildprintTestAccess;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicLibrary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.junit.jupiter.api.Test;

/** The settings screen's rows in the started game. */
class GuiLateJobsTest {

    /** Runs {@code r} and returns what the game printed. */
    static String printed(Runnable r) {
        // Swaps System.out for a UTF-8 buffer and restores the previous stream in finally, even
        // when r throws.
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            r.run();
        } finally {
            System.setOut(was);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The native folder picker needs a desktop, so the test hands the row the folder as the picker does
     * ({@code switchTo}), then runs the copy its chat button offers ({@code copy}).
     */
    @Test
    void BA_J11_aPickedFolderBecomesTheLibraryAndTheOldFilesAreCopiedOnRequest() throws Exception {
        BuildprintStartTest.started();
        // before is the library folder as it stands now; picked is a fresh folder under the test
        // directory.
        Path before = SchematicLibrary.rootDir(), picked = BuildprintTestAccess.DIR.resolve("ba_j11_folder");
        Files.createDirectories(before);
        Files.createDirectories(picked);
        // A three-byte file in the old folder for copy to carry over.
        Files.write(before.resolve("ba_j11.litematic"), new byte[] {1, 2, 3});
        Method switchTo = SchematicsFolderRow.class.getDeclaredMethod("switchTo", Path.class);
        Method copy = SchematicsFolderRow.class.getDeclaredMethod("copy", Path.class, Path.class);
        switchTo.setAccessible(true);
        copy.setAccessible(true);
        // Kept so finally can point the config back at the original folder.
        String was = ConfigManager.get().schematicsFolder;
        try {
            String chat = printed(() -> {
                try {
                    switchTo.invoke(null, picked);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Both paths are made absolute and normalised, so different spellings of the same
            // folder still match.
            assertEquals(picked.toAbsolutePath().normalize(), SchematicLibrary.rootDir().toAbsolutePath().normalize());
            assertTrue(chat.contains(I18n.get("buildprint.folder.switched", SchematicLibrary.rootDir())), chat);
            // The copied file is waited for by polling up to 200 × 10 ms, about 2 s.
            copy.invoke(null, before, picked);
            Path copied = picked.resolve("ba_j11.litematic");
            for (int i = 0; i < 200 && !Files.exists(copied); i++) Thread.sleep(10);
            assertTrue(Files.exists(copied));
            String done = "";
            // Only the text before the first % is matched, since the message takes arguments.
            String copiedText = I18n.get("buildprint.folder.copied").split("%")[0];
            for (int i = 0; i < 200 && !done.contains(copiedText); i++) {
                Thread.sleep(10);
                // Runs queued game tasks on each pass and keeps what they print, which is where
                // the copied message appears.
                done += printed(Minecraft.getInstance()::runTasks);
            }
            assertTrue(done.contains(copiedText), "copied, not none: " + done);
        } finally {
            ConfigManager.get().schematicsFolder = was;
            // Saved so the restored folder is also written to disk.
            ConfigManager.save();
            Files.deleteIfExists(before.resolve("ba_j11.litematic"));
        }
    }
}
