package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintQuickActions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Thin scripting facade over the quick actions, so a script triggers the same
 * actions as the panel instead of re-implementing them.
 *
 * <p>Each call re-resolves the {@code id} against the registry; an unknown id
 * is a no-op.
 */
public final class BuildprintActions {
    private BuildprintActions() {}

    /** True only when a player and a level are present. */
    public static boolean isAvailable() {
        // Any runtime failure while looking up the client counts as unavailable.
        try {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.player != null && mc.level != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Ids of the quick actions; empty out of a world. */
    public static List<String> ids() {
        List<String> ids = new ArrayList<>();
        // Out of a world this returns a new empty list, never null.
        if (!isAvailable()) return ids;
        for (BuildprintQuickActions.Entry e : BuildprintQuickActions.entries()) {
            ids.add(e.id());
        }
        return ids;
    }

    /** Localized (current-language) label for {@code id}, or null if unknown or the lookup fails. */
    public static String label(String id) {
        // Unlike the other calls, this does not require a world, so labels resolve from menus too.
        BuildprintQuickActions.Entry e = BuildprintQuickActions.entry(id);
        if (e == null) return null;
        try {
            return I18n.get(e.labelKey());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Live state of a toggle action: {@code true}/{@code false} for on/off, or
     * {@code null} when {@code id} has no state or is unknown/unavailable.
     */
    public static Boolean isOn(String id) {
        BuildprintQuickActions.Entry e = BuildprintQuickActions.entry(id);
        // null covers three cases: an unknown id, an action with no state supplier, and no world.
        if (e == null || e.on() == null || !isAvailable()) return null;
        try {
            return e.on().getAsBoolean();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Runs the quick action. True if it ran without throwing. */
    public static boolean run(String id) {
        BuildprintQuickActions.Entry e = BuildprintQuickActions.entry(id);
        // Returns false without running when the id is unknown or no world is loaded. A failure is
        // logged and reported as false instead of being rethrown.
        if (e == null || !isAvailable()) return false;
        try {
            e.run().run();
            return true;
        } catch (RuntimeException ex) {
            Buildprint.LOGGER.warn("BuildPrint action {} failed", id, ex);
            return false;
        }
    }
}
