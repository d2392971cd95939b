package com.telrario.common.ui.icons;

import com.telrario.common.ui.Gfx;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * One kind of icon key: the pictures behind the keys under one prefix, and the names a chooser
 * shows for them.
 */
public interface IconSource {

    /** One pickable icon: its stored key, the name shown and extra text searched. */
    record Choice(String icon, String name, String search) {}

    /** The prefix that marks a key as this source's. */
    String prefix();

    /**
     * Draws the icon under this key, or returns {@code false} (drawing nothing) for one this
     * source has no picture for.
     */
    boolean draw(Gfx g, String icon, int rgb, int x, int y, int size, int outline);

    /** Whether this source has a picture for the key. */
    boolean drawable(String icon);

    /** The name a chooser shows for this icon. */
    String name(String icon);

    /** The picker's group caption for this source's icons. */
    Component caption();

    /**
     * The icons offered for picking: {@code name} is shown and searched, {@code search} is only
     * searched.
     */
    List<Choice> choices();

    /**
     * What the player typed turned into an icon of this source, offered first in its group, or
     * null for none.
     */
    default Choice typed(String query) { return null; }

    /** An extra tooltip line for this icon in the chooser, or null for none. */
    default Component note(String icon) { return null; }

    /** Help text shown under the picker's search field, or null for none. */
    default Component help() { return null; }

    /** Whether spawn eggs leave the item group and join this source's choices. */
    default boolean takesSpawnEggs() { return false; }
}
