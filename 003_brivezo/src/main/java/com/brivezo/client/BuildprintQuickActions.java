package com.brivezo.client;

import com.brivezo.api.BuildprintActions;
import com.brivezo.api.editor.BuildprintEditor;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.client.gui.SettingsScreen;
import com.brivezo.client.gui.SyncScreen;
import com.brivezo.client.materials.ChestRequests;
import com.brivezo.client.render.FocusView;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.schematic.LoadedSchematic;
import com.telrario.common.hooks.QuickActions;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * BuildPrint's quick-action declarations, registered with the shared {@link QuickActions} hub. Each
 * {@link Entry} holds a capability id, a label, what it does when run, and, for toggles, whether it
 * is on. A new action is one {@link #add} line plus a handler below.
 */
public final class BuildprintQuickActions {

    private BuildprintQuickActions() {
    }

    /**
     * A capability: its id, its key binding supplier (null when it has none), the resource-id icon,
     * its translation key, what it does, and, for toggles, what it reports (null otherwise).
     */
    public record Entry(
            String id,
            Supplier<KeyMapping> key,
            String icon,
            String labelKey,
            Runnable run,
            BooleanSupplier on) {
    }

    // Insertion order is the order entries() returns them.
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    /**
     * The full id is "buildprint:" plus the name, and the label key is "buildprint.quick." plus
     * the name. Reusing a name replaces the earlier entry but keeps that entry's original position
     * in the order.
     */
    private static void add(String name, Supplier<KeyMapping> key, String icon, Runnable run, BooleanSupplier on) {
        String id = "buildprint:" + name;
        ENTRIES.put(id, new Entry(id, key, icon, "buildprint.quick." + name, run, on));
    }

    /** Every registered capability, in declaration order. */
    public static List<Entry> entries() {
        // A copied snapshot, so a later register() that clears and refills the map doesn't change
        // a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(ENTRIES.values()));
    }

    /** Looks an action up by its full id. */
    public static Entry entry(String id) {
        // Returns null for a null id and for any id not declared.
        return id == null ? null : ENTRIES.get(id);
    }

    /**
     * Declares the capabilities, then registers every action, its key bind where it has one, and
     * the moments with {@link QuickActions}.
     */
    public static void register() {
        // Cleared first so a repeated register() drops entries that are no longer declared instead
        // of keeping them.
        ENTRIES.clear();
        add("menu", BuildprintClient::openMenuKey, "minecraft:filled_map",
                () -> Screens.open(new BuildprintScreen(null)), null);
        add("assist", BuildprintClient::assistKey, "minecraft:scaffolding",
                BuildAssist::toggle, BuildAssist::enabled);
        add("destroy", BuildprintClient::destroyAssistKey, "minecraft:iron_pickaxe",
                DestroyAssist::toggle, DestroyAssist::enabled);
        add("printer", BuildprintClient::printerKey, "minecraft:dispenser",
                Printer::toggle, Printer::enabled);
        add("editor", EditorController::toggleKey, "minecraft:brush",
                BuildprintQuickActions::toggleEditor, BuildprintEditor::isActive);
        add("editor_card", BuildprintClient::editorCardKey, "minecraft:paper",
                EditorController::toggleControlsCard, EditorController::showControls);
        add("show_filter", BuildprintClient::showFilterKey, "minecraft:spyglass",
                ViewSettings::cycleShowFilter, null);
        add("layers", BuildprintClient::layersKey, "minecraft:sandstone_slab",
                ViewSettings::toggleLayers, ViewSettings::layersOn);
        add("slice_up", BuildprintClient::sliceUpKey, "minecraft:ladder",
                () -> ViewSettings.moveLevel(1), null);
        add("slice_down", BuildprintClient::sliceDownKey, "minecraft:oak_trapdoor",
                () -> ViewSettings.moveLevel(-1), null);
        add("hide_all", BuildprintClient::hideAllKey, "minecraft:glass",
                ViewSettings::toggleAll, LoadedSchematic::allHidden);
        add("hide_here", BuildprintClient::hideHereKey, "minecraft:tinted_glass",
                ViewSettings::toggleContaining, BuildprintQuickActions::hereHidden);
        add("focus_held", BuildprintClient::focusKey, "minecraft:ender_eye",
                FocusView::showHeld, null);
        add("hud", BuildprintClient::hudKey, "minecraft:item_frame",
                BuildprintClient::cycleHud, null);
        add("take_from_chests", null, "minecraft:barrel",
                ChestRequests::takeGatherList, null);
        add("settings", null, "minecraft:comparator",
                () -> Screens.open(SettingsScreen.create(null)), null);
        add("sessions", null, "minecraft:lodestone",
                SyncScreen::openFromChat, null);

        // Every action, plus its shortcut where it has one.
        for (Entry e : ENTRIES.values()) {
            // Copied into a local so the action lambda captures only the id. A run goes through
            // BuildprintActions.run by id, not straight to the entry's runnable.
            String aid = e.id();
            QuickActions.action("buildprint", aid, e.labelKey(), e.icon(),
                    () -> BuildprintActions.run(aid), e.on());
            // The key supplier is resolved only here. A null supplier, or one that yields null,
            // means the action gets no shortcut.
            KeyMapping k = e.key() == null ? null : e.key().get();
            if (k != null) {
                QuickActions.key("buildprint", k, e.icon(), e.labelKey(), e.on(), aid);
            }
        }

        // The peek key has no action entry of its own.
        QuickActions.key("buildprint", BuildprintClient.peekContentsKey(),
                "minecraft:chest", "buildprint.quick.peek_contents", null);

        QuickActions.moment("buildprint", "buildprint:editor",
                "buildprint.quick.moment.editor", BuildprintEditor::isActive);
        // True whenever ViewSettings.containing() is non-null. hereHidden uses a different lookup.
        QuickActions.moment("buildprint", "buildprint:in_build",
                "buildprint.quick.moment.in_build",
                () -> ViewSettings.containing() != null);
    }

    private static void toggleEditor() {
        Minecraft mc = Minecraft.getInstance();
        // close reports whether it closed anything. When nothing was open, the same action opens
        // the editor, so one key toggles it.
        if (!EditorController.close(mc)) {
            EditorController.open(mc);
        }
    }

    /** Is the schematic you're standing in hidden right now? False when you're in none. */
    private static boolean hereHidden() {
        // Also finds a schematic the user has hidden, which is what lets this report true.
        LoadedSchematic loaded = ViewSettings.containingShownOrHidden();
        return loaded != null && !loaded.isShownByUser();
    }
}
