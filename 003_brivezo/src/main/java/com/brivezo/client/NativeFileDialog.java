package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.schematic.SchematicLibrary;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Native open/save file dialogs. The delegate is bound per version through {@link Versioned};
 * when none is bound, {@link #show} and {@link #openFolder} do nothing.
 */
public final class NativeFileDialog {

    private NativeFileDialog() {
    }

    private static final String SAVE_LABEL = "Litematica schematic (*.litematic)";

    /**
     * Null when Versioned binds no delegate with this exact type, which makes show a no-op and
     * available() false.
     */
    private static final MethodHandle SHOW = Versioned.staticMethod(
            "com.brivezo.client.NativeFileDialog", "show", MethodType.methodType(void.class,
                    boolean.class, Path.class, String.class, String[].class, String.class, Consumer.class));

    // The folder picker, bound the same way as SHOW; null when no delegate is available.
    private static final MethodHandle SHOW_FOLDER = Versioned.staticMethod(
            "com.brivezo.client.NativeFileDialog", "showFolder",
            MethodType.methodType(void.class, Path.class, String.class, Consumer.class));

    /**
     * Opens the OS folder picker for {@code title}; the delegate hands the chosen directory to
     * {@code onPicked}. No-op when no folder dialog is bound.
     */
    public static void openFolder(Path defaultDir, String title, Consumer<Path> onPicked) {
        if (SHOW_FOLDER == null) {
            return;
        }
        try {
            // invokeExact needs the exact (Path, String, Consumer) call-site type.
            SHOW_FOLDER.invokeExact(defaultDir, title, (Consumer<Path>) onPicked);
        } catch (Throwable t) {
            Buildprint.LOGGER.error("BuildPrint: the folder dialog failed to open", t);
        }
    }

    /** Open dialog for a schematic, filtered to the formats {@link SchematicLibrary} can read. */
    public static void openSchematic(Path defaultDir, Consumer<Path> onPicked) {
        String[] exts = SchematicLibrary.extensions();
        // Two extensions a and b give "Schematics (*.a, *.b)".
        StringBuilder label = new StringBuilder("Schematics (");
        for (int i = 0; i < exts.length; i++) {
            label.append(i == 0 ? "" : ", ").append("*.").append(exts[i]);
        }
        label.append(')');
        // Open dialogs take no suggested name.
        show(false, defaultDir, null, exts, label.toString(), onPicked);
    }

    /** Save dialog for a {@code .litematic}, seeded with {@code suggestedName} in {@code defaultDir}. */
    public static void saveSchematic(Path defaultDir, String suggestedName, Consumer<Path> onPicked) {
        // A null or blank name falls back to schematic.litematic. Any other name is passed
        // unchanged, with no extension added.
        String name = suggestedName == null || suggestedName.isBlank()
                ? "schematic.litematic" : suggestedName;
        show(true, defaultDir, name, new String[]{"litematic"}, SAVE_LABEL, onPicked);
    }

    /** Whether a file dialog delegate is bound at all. */
    public static boolean available() {
        // Checks only the file dialog; the folder picker is bound separately and can be missing on
        // its own.
        return SHOW != null;
    }

    // Opens one file dialog through the bound delegate. No-op when no dialog is bound.
    private static void show(boolean save, Path defaultDir, String suggestedName, String[] exts,
                             String label, Consumer<Path> onPicked) {
        if (SHOW == null) {
            return;
        }
        try {
            // invokeExact needs the exact call-site type; see openFolder.
            SHOW.invokeExact(save, defaultDir, suggestedName, exts, label, (Consumer<Path>) onPicked);
        } catch (Throwable t) {
            // Failures are logged, not rethrown, and onPicked is not called.
            Buildprint.LOGGER.error("BuildPrint: the file dialog failed to open", t);
        }
    }
}
