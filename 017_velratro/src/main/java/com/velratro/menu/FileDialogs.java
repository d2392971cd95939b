/*
 * Wraps LWJGL's tinyfd native dialogs. A null or blank result becomes null, and the starting
 * folder is passed as a string, which is empty when none is given.
 */
package com.velratro.menu;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

// Native OS file/folder pickers via tinyfd (LWJGL). All return null on cancel.
public final class FileDialogs {

    public static Path chooseFolder(String title, Path at) {
        String s = TinyFileDialogs.tinyfd_selectFolderDialog(title, at == null ? "" : at.toString());
        return s == null || s.isBlank() ? null : Path.of(s);
    }

    public static Path chooseJson(String title, Path at) {
        // The pattern strings live on the MemoryStack, so the dialog call must stay inside this
        // try block, before the stack frame is popped.
        try (MemoryStack st = MemoryStack.stackPush()) {
            PointerBuffer filters = st.mallocPointer(1);
            filters.put(st.UTF8("*.json")).flip();
            // The trailing slash makes the dialog open inside the starting folder.
            String s = TinyFileDialogs.tinyfd_openFileDialog(title, at == null ? "" : at.toString() + "/",
                filters, "Конфиг velratro (*.json)", false);
            return s == null || s.isBlank() ? null : Path.of(s);
        }
    }

    public static Path chooseImage(String title, Path at) {
        try (MemoryStack st = MemoryStack.stackPush()) {
            PointerBuffer filters = st.mallocPointer(3);
            // Three patterns are written, then flip sets the buffer's limit to them so the native
            // call sees exactly those filters.
            filters.put(st.UTF8("*.png")).put(st.UTF8("*.jpg")).put(st.UTF8("*.jpeg")).flip();
            String s = TinyFileDialogs.tinyfd_openFileDialog(title, at == null ? "" : at.toString() + "/",
                filters, "Картинки (png, jpg)", false);
            return s == null || s.isBlank() ? null : Path.of(s);
        }
    }

    private FileDialogs() {}
}
