package com.telrario.common.ui;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * The native file dialog. The version's opener is looked up by name through {@link Versioned};
 * it answers with file names, which are handed on as paths on the render thread.
 */
public final class FilePicker {

    private FilePicker() {
    }

    /**
     * The dialog's starting point: the Downloads folder in the user's home if there is one, else
     * the home folder itself; null if there is no home.
     */
    public static Path downloads() {
        String home = System.getProperty("user.home");
        if (home == null) {
            return null;
        }
        Path downloads = Path.of(home, "Downloads");
        return Files.isDirectory(downloads) ? downloads : Path.of(home);
    }

    // Whether a dialog is up; while it is, no second one is opened. Cleared on the render thread.
    private static volatile boolean open;

    /** The version's opener, resolved once. */
    private static final MethodHandle OPEN = Versioned.staticMethod(
            "com.telrario.common.ui.FilePicker", "open",
            MethodType.methodType(void.class, String.class, String.class, Consumer.class, Runnable.class));

    /**
     * Show the picker. {@code picked} gets the chosen paths, if any; {@code unavailable} runs if the
     * dialog couldn't be shown. Both run on the render thread.
     */
    public static void open(String title, Path startIn, Consumer<List<Path>> picked, Runnable unavailable) {
        // While a dialog is up, a second call is dropped and neither of its callbacks runs.
        if (open) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The opener may answer on any thread; this hops to the render thread and clears the flag
        // there.
        Consumer<List<String>> done = names -> mc.execute(() -> {
            open = false;
            List<Path> files = new ArrayList<>();
            for (String name : names) {
                try {
                    // Names that aren't valid paths are logged and dropped. If none remain, as on
                    // cancel, picked is not called.
                    files.add(Path.of(name));
                } catch (InvalidPathException e) {
                    TelraRioCommon.LOGGER.warn("The file dialog gave a path that isn't one: {}", name);
                }
            }
            if (!files.isEmpty()) {
                picked.accept(files);
            }
        });
        Runnable failed = () -> mc.execute(() -> { open = false; unavailable.run(); });
        open = true;
        try {
            if (OPEN == null) {
                // Having no opener for this version counts as a failure, so unavailable runs.
                throw new IllegalStateException("no half for this version");
            }
            // invokeExact needs the argument and return types to match the MethodType exactly;
            // changing a declared type here throws at call time.
            OPEN.invokeExact(title, (String) (startIn == null ? null : startIn.toString()), done, failed);
        } catch (Throwable e) {
            TelraRioCommon.LOGGER.warn("Couldn't show a file dialog: {}", e.toString());
            failed.run();
        }
    }
}
