/*
 * Finds the first visible, active search field anywhere in a screen's widget tree and moves
 * keyboard focus to it, unless another text box already has focus.
 */
package com.telrario.common.ui;

import com.telrario.common.ui.settings.TextField;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class SearchKey {
    private SearchKey() {}

    public static EditBox find(Screen screen) {
        return find(screen.children());
    }

    /**
     * Depth-first walk in child order that descends into nested containers, so the first match in
     * that order wins.
     */
    private static EditBox find(List<? extends GuiEventListener> kids) {
        for (GuiEventListener child : kids) {
            if (child instanceof TextField f && f.isSearch() && f.visible && f.active) return f;
            if (child instanceof ContainerEventHandler c) {
                EditBox inner = find(c.children());
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /**
     * Returns true only if focus actually moved. A null box or one that is already focused changes
     * nothing.
     */
    public static boolean focus(Screen screen, EditBox box) {
        if (box == null || box.isFocused()) return false;
        // don't steal focus from a field the user is already typing in
        if (screen.getFocused() instanceof EditBox eb && eb.isFocused()) {
            return false;
        }
        screen.setFocused(box);
        return true;
    }
}
