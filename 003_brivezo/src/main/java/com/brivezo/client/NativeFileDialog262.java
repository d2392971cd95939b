/*
 * Shows native open, save and folder dialogs through LWJGL TinyFileDialogs; the two static methods
 * match the signatures NativeFileDialog binds as its delegate. Each builds a start path from the
 * optional directory, waits for the dialog, and passes a non-null result to the client thread
 * through Minecraft.execute, logging any failure instead of throwing.
 */
package com.brivezo.client;

import com.brivezo.Buildprint;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native open/save and folder dialogs via LWJGL TinyFileDialogs, reached through
 * {@link NativeFileDialog}'s delegate binding. The chosen path is handed over on the main thread.
 */
public final class NativeFileDialog262 {

    private NativeFileDialog262() {
    }

    public static void show(boolean save, Path defaultDir, String suggestedName, String[] exts,
                            String label, Consumer<Path> onPicked) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The filter patterns are encoded as UTF-8 into this stack frame, so they stay valid
            // only inside the try block.
            PointerBuffer filters = stack.mallocPointer(exts.length);
            for (String ext : exts) {
                filters.put(stack.UTF8("*." + ext));
            }
            // The flip sets the limit to the number of patterns written, so the dialog reads
            // exactly exts.length filters.
            filters.flip();

            // The trailing separator opens the dialog inside the folder; for example, folder saves
            // and name a.litematic give saves/a.litematic.
            String start = defaultDir == null ? "" : defaultDir + File.separator;
            String result = save
                ? TinyFileDialogs.tinyfd_saveFileDialog("Save schematic", start + suggestedName, filters, label)
                : TinyFileDialogs.tinyfd_openFileDialog("Open schematic", start, filters, label, false);

            // A null result means the dialog was cancelled, and onPicked is then never called.
            if (result != null) {
                Path chosen = Path.of(result);
                Minecraft.getInstance().execute(() -> onPicked.accept(chosen));
            }
        } catch (Throwable t) {
            Buildprint.LOGGER.error("BuildPrint: the TinyFileDialogs file dialog failed to open", t);
        }
    }

    /**
     * The folder picker behind {@link NativeFileDialog#openFolder}. {@code tinyfd_selectFolderDialog}
     * returns the chosen directory, or null on cancel.
     */
    public static void showFolder(Path defaultDir, String title, Consumer<Path> onPicked) {
        try {
            String start = defaultDir == null ? "" : defaultDir + File.separator;
            String result = TinyFileDialogs.tinyfd_selectFolderDialog(title, start);
            if (result != null) {
                Path chosen = Path.of(result);
                Minecraft.getInstance().execute(() -> onPicked.accept(chosen));
            }
        } catch (Throwable t) {
            Buildprint.LOGGER.error("BuildPrint: the TinyFileDialogs folder dialog failed to open", t);
        }
    }
}
