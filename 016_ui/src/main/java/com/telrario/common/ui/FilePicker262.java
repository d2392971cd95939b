package com.telrario.common.ui;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The tinyfd file dialog, shown from its own thread so the blocking call doesn't hold up the
 * render thread.
 */
public final class FilePicker262 {

    private FilePicker262() {
    }

    /**
     * Opens a multi-select dialog on a daemon thread. {@code picked} gets the chosen names (empty if
     * cancelled); {@code unavailable} runs if tinyfd fails.
     */
    public static void open(String title, String startIn, Consumer<List<String>> picked, Runnable unavailable) {
        Thread t = new Thread(() -> {
            try {
                // The trailing separator makes the start a folder to open in rather than a file
                // name.
                String start = startIn == null ? null : startIn + File.separator;
                String answer = TinyFileDialogs.tinyfd_openFileDialog(
                        title, start, null, null, true);
                // With multi-select on, the names come back joined by '|'. A null answer, as on
                // cancel, becomes an empty list.
                picked.accept(answer == null ? List.of() : List.of(answer.split("\\|")));
            } catch (RuntimeException | LinkageError e) {
                unavailable.run();
            }
        }, "File dialog");
        // The thread is a daemon, so a dialog left open does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }
}
