package com.brivezo.client.gui;

import com.telrario.common.ui.Screens;
import com.telrario.common.ui.vanilla.Vanilla;

import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Hides the selected-tab highlight while one of our own screens is open.
 *
 * <p>Our screens are recognised by a translatable title whose key starts with {@code buildprint.}.</p>
 */
public final class ChosenTab {
    private ChosenTab() {}

    /** The sprite a tab should actually draw: blank when selected over one of our screens, untouched otherwise. */
    public static Identifier sprite(TabButton tab, Identifier sprite) {
        // Only the selected tab is blanked; unselected tabs draw their usual sprite.
        return tab.isSelected() && ours() ? Vanilla.EMPTY : sprite;
    }

    /** Whether the open screen is ours, judged by its title's translation key. */
    public static boolean ours() {
        Screen screen = Screens.current();
        // Literal titles and keys without the "buildprint." prefix never count as ours.
        return screen != null && screen.getTitle().getContents() instanceof TranslatableContents t
            && t.getKey().startsWith("buildprint.");
    }
}
