package com.brivezo.client.edit;

import com.brivezo.client.gui.EditorSaveScreen;
import com.brivezo.client.gui.PasteScreen;
import com.brivezo.client.gui.ToolPickerScreen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.screens.Screen;

/**
 * The screen types that belong to an editing session: the built-in save,
 * tool picker and paste screens, plus any type added through {@link #register}.
 */
public final class EditorScreens {
    /**
     * Iteration works on a snapshot, so contains can run while register adds a type.
     */
    private static final List<Class<? extends Screen>> TYPES = new CopyOnWriteArrayList<>(
            List.of(EditorSaveScreen.class,
                    ToolPickerScreen.class,
                    PasteScreen.class));

    private EditorScreens() {}

    /** Declare an additional editor-only screen type. */
    public static void register(Class<? extends Screen> type) {
        // Null and already-listed types are ignored.
        if (type != null && !TYPES.contains(type)) TYPES.add(type);
    }

    /** Whether {@code screen} is part of an editing session (includes subclasses). */
    public static boolean contains(Screen screen) {
        if (screen == null) return false;
        // isInstance also matches subclasses of a registered type.
        for (Class<? extends Screen> t : TYPES) if (t.isInstance(screen)) return true;
        return false;
    }
}
