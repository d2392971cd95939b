package com.brivezo.client;

import com.brivezo.Buildprint;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileCallbackI;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * Open, save and folder dialogs raised by SDL, parented to the game window.
 *
 * <p>The filter strings and the callback are allocated by hand and freed once the dialog has
 * answered.
 */
public final class NativeFileDialog263 {

    private NativeFileDialog263() {}

    /**
     * Opens SDL's open-file or save-file dialog, parented to the game window. The chosen path is
     * handed back through {@link Minecraft#execute}, so the consumer runs on the game thread.
     *
     * @param save          {@code true} for the save dialog, {@code false} for the open dialog
     * @param defaultDir    starting directory, or {@code null} for the system's own choice
     * @param suggestedName pre-filled filename for the save dialog, or {@code null}
     * @param patterns      filter patterns, one filter entry each
     * @param label         human-readable filter label, shared by every pattern
     * @param onPicked      receives the chosen path on the client thread; never called on cancel
     */
    public static void show(
            boolean save,
            Path defaultDir,
            String suggestedName,
            String[] patterns,
            String label,
            Consumer<Path> onPicked) {
        try {
            // With a directory and a suggested name, the save dialog gets the full path so the
            // name is pre-filled, e.g. "/saves" and "a.nbt" give "/saves/a.nbt". Otherwise it gets
            // the directory with a trailing separator, e.g. "/saves/".
            String location = defaultDir == null ? null
                    : (save && suggestedName != null)
                            ? defaultDir.resolve(suggestedName).toString()
                            : defaultDir + File.separator;
            SDL_DialogFileFilter.Buffer filters = SDL_DialogFileFilter.calloc(patterns.length);
            List<java.nio.ByteBuffer> strings = new java.util.ArrayList<>();
            for (int i = 0; i < patterns.length; i++) {
                // The label is encoded again for each pattern, so each filter entry owns its own
                // name buffer and free() releases every buffer exactly once.
                java.nio.ByteBuffer name = MemoryUtil.memUTF8(label);
                java.nio.ByteBuffer pattern = MemoryUtil.memUTF8(patterns[i]);
                // These buffers are not freed here. The dialog can answer after show() returns, so
                // SdlPick frees them in its callback.
                strings.add(name);
                strings.add(pattern);
                filters.get(i).name(name).pattern(pattern);
            }
            SdlPick pick = new SdlPick(filters, strings, onPicked);
            SDL_DialogFileCallback callback = SDL_DialogFileCallback.create(pick);
            // SdlPick needs this reference so it can free its own callback once the answer has
            // arrived.
            pick.callback = callback;
            long window = Minecraft.getInstance().getWindow().handle();
            if (save) {
                // Userdata is 0 because SdlPick carries all the state. Passing the window handle
                // parents the dialog to the game window.
                SDLDialog.SDL_ShowSaveFileDialog(callback, 0, window, filters, location);
            } else {
                // The final false turns multi-select off, so at most one path comes back.
                SDLDialog.SDL_ShowOpenFileDialog(callback, 0, window, filters, location, false);
            }
        } catch (Throwable t) {
            // A failing dialog is logged, never thrown at the caller.
            Buildprint.LOGGER.error("BuildPrint: the SDL file dialog failed to open", t);
        }
    }

    /**
     * Opens SDL's folder picker, parented like {@link #show}. Multi-select is off.
     */
    public static void showFolder(Path defaultDir, String title, Consumer<Path> onPicked) {
        try {
            String location = defaultDir == null ? null : defaultDir + File.separator;
            SdlPick pick = new SdlPick(null, new java.util.ArrayList<>(), onPicked);
            SDL_DialogFileCallback callback = SDL_DialogFileCallback.create(pick);
            pick.callback = callback;
            long window = Minecraft.getInstance().getWindow().handle();
            // There are no filters and no strings, so free() releases only the callback.
            SDLDialog.SDL_ShowOpenFolderDialog(callback, 0, window, location, false);
        } catch (Throwable t) {
            Buildprint.LOGGER.error("BuildPrint: the SDL folder dialog failed to open", t);
        }
    }

    /**
     * Receives the dialog's answer and frees the hand-allocated strings, filters and callback
     * once it has.
     */
    private static final class SdlPick implements SDL_DialogFileCallbackI {
        /** Null for the folder picker, which filters nothing. */
        private final SDL_DialogFileFilter.Buffer filters;

        private final List<java.nio.ByteBuffer> strings;
        private final Consumer<Path> onPicked;
        SDL_DialogFileCallback callback;

        SdlPick(SDL_DialogFileFilter.Buffer filters, List<java.nio.ByteBuffer> strings, Consumer<Path> onPicked) {
            this.filters = filters;
            this.strings = strings;
            this.onPicked = onPicked;
        }

        @Override
        public void invoke(long userdata, long fileList, int filter) {
            try {
                // fileList is an array of path pointers; the first entry is the pick.
                if (fileList == 0) {
                    return;
                }
                long first = MemoryUtil.memGetAddress(fileList);
                if (first == 0) {
                    return;
                }
                // The callback may run off the game thread; hand the path back to it.
                Path path = Path.of(MemoryUtil.memUTF8(first));
                // memUTF8 has already copied the path into a Java string, so it stays valid after
                // the native list goes away.
                Minecraft.getInstance().execute(() -> onPicked.accept(path));
            } catch (Throwable t) {
                Buildprint.LOGGER.error("BuildPrint: could not read the SDL dialog result", t);
            } finally {
                // This runs on every answer, including cancel and read errors, so each dialog's
                // allocations are released exactly once.
                free();
            }
        }

        private void free() {
            try {
                for (java.nio.ByteBuffer b : strings) {
                    MemoryUtil.memFree(b);
                }
                if (filters != null) {
                    filters.free();
                }
                if (callback != null) {
                    callback.free();
                }
            } catch (Throwable t) {
                // A failure to free is only logged.
                Buildprint.LOGGER.debug("BuildPrint: freeing the SDL dialog allocation failed", t);
            }
        }
    }
}
