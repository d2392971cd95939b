/*
 * Lets the player pick a schematic file through a native dialog opened on the library root. The
 * chosen path becomes the active schematic, together with its size, modification time and format
 * label. It is then loaded into the world, and the open screen is closed.
 */
package com.brivezo.client.source;

import com.brivezo.client.NativeFileDialog;
import com.brivezo.schematic.ActiveSchematic;
import com.brivezo.schematic.SchematicFile;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.telrario.common.ui.Screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LocalFileSource implements SchematicSource {

    @Override
    public Component label() {
        return Component.translatable("buildprint.source.local");
    }

    @Override
    public void open(Screen parent) {
        // Called before the dialog is opened on rootDir(), so that the dialog's starting folder is
        // that root.
        SchematicLibrary.ensureRootExists();
        NativeFileDialog.openSchematic(SchematicLibrary.rootDir(), chosen -> {
            loadFile(chosen);
            // Close the screen once the file is chosen.
            Screens.open(null);
        });
    }

    private void loadFile(Path file) {
        String name = file.getFileName().toString();
        // A file name with no known format label is labelled "Unknown".
        String extLabel = SchematicLibrary.formatLabelFor(name).orElse("Unknown");

        ActiveSchematic.set(new SchematicFile(file, name, safeSize(file), safeModified(file), extLabel));

        // Loaded without a source.
        SchematicLoader.loadIntoWorld(file, null);
    }

    /**
     * Returns 0 when the size can't be read, so an unreadable file still gets a SchematicFile
     * entry and the load goes on.
     */
    private static long safeSize(Path filePath) {
        try {
            return Files.size(filePath);
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Uses the same fallback for the modification time: 0 milliseconds when it can't be read.
     */
    private static long safeModified(Path filePath) {
        try {
            return Files.getLastModifiedTime(filePath).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }
}
