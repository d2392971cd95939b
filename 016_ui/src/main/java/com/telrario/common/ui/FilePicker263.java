package com.telrario.common.ui;

import com.telrario.common.TelraRioCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Pointer;

/**
 * The SDL file dialog. It is asynchronous: {@link #open} returns at once and SDL answers later
 * through {@link #answered}.
 */
public final class FilePicker263 {

    private FilePicker263() {
    }

    /** The handlers for the dialog that is up; one dialog at a time. */
    private static volatile Consumer<List<String>> done;
    private static volatile Runnable failed;
    /**
     * The callback is made once and kept in a static field so it outlives open, since SDL answers
     * after open returns.
     */
    private static SDL_DialogFileCallback callback;

    /**
     * Shows the dialog, parented to the game window, and returns immediately.
     */
    public static void open(String title, String startIn, Consumer<List<String>> picked, Runnable unavailable) {
        // Each call replaces the handlers. If a second dialog opens before the first answers, the
        // first one's answer goes to the new handlers.
        done = picked;
        failed = unavailable;
        if (callback == null) {
            callback = SDL_DialogFileCallback.create(FilePicker263::answered);
        }
        long window = Minecraft.getInstance().getWindow().handle();
        SDLDialog.SDL_ShowOpenFileDialog(callback, 0L, window, null, startIn, true);
    }

    /**
     * SDL's answer: the files as a null-terminated array of names, or a null array on error with the
     * reason in SDL's error state.
     */
    private static void answered(long userdata, long files, int filter) {
        if (files == 0L) {
            TelraRioCommon.LOGGER.warn("The file dialog failed: {}", SDLError.SDL_GetError());
            failed.run();
            return;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; ; i++) {
            // This walks the array one pointer at a time until the null entry; a cancelled dialog
            // gives an empty list.
            long name = MemoryUtil.memGetAddress(files + (long) i * Pointer.POINTER_SIZE);
            if (name == 0L) {
                break;
            }
            names.add(MemoryUtil.memUTF8(name));
        }
        done.accept(names);
    }
}
