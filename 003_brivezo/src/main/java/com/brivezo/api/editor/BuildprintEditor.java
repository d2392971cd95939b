package com.brivezo.api.editor;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorRaycaster;
import com.brivezo.client.edit.EditorScreens;
import com.brivezo.client.edit.ToolRegistry;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Plugin hook for addons to extend the editor.
 *
 * <p>A plugin registers tools and actions under named groups (BuildPrint's own groups are {@link #MAKE} and
 * {@link #PLACE}):
 *
 * <pre>
 * &#64;BuildprintPlugin
 * public final class GradientPlugin implements BuildprintEditorPlugin {
 *     public void registerEditor() {
 *         BuildprintEditor.registerTool(BuildprintEditor.MAKE, new GradientBrushTool());
 *         BuildprintEditor.registerAction(BuildprintEditor.MAKE, new RandomSeedAction());
 *     }
 * }
 * </pre>
 */
public final class BuildprintEditor {
    /** BuildPrint's built-in make group. */
    public static final String MAKE = "make";

    /** BuildPrint's built-in place group. */
    public static final String PLACE = "place";

    /**
     * Holds only static entry points and is never instantiated.
     */
    private BuildprintEditor() {
    }

    /**
     * Whether the editor API is usable -- a client world and player are loaded.
     */
    public static boolean isAvailable() {
        Minecraft mc = Minecraft.getInstance();
        // Checks the Minecraft instance for null before reading its level and player.
        return mc != null && mc.level != null && mc.player != null;
    }

    // ---- contributions ----

    /**
     * Declare a tool group and its label.
     */
    public static void registerGroup(String groupId, Component label) {
        // Passed straight to ToolRegistry. No validation or duplicate check happens at this layer.
        ToolRegistry.registerGroup(groupId, label);
    }

    /**
     * Add a tool to {@code groupId}.
     */
    public static void registerTool(String groupId, BuildprintTool tool) {
        ToolRegistry.registerTool(groupId, tool);
    }

    /**
     * Add a one-shot action to {@code groupId}.
     */
    public static void registerAction(String groupId, BuildprintAction action) {
        ToolRegistry.registerAction(groupId, action);
    }

    /**
     * Register an overlay renderer under {@code id}, drawn through the given {@link GizmoDraw}.
     */
    public static void registerOverlay(String id, BiConsumer<GizmoDraw, EditorState> render) {
        ToolRegistry.registerOverlay(id, render);
    }

    /**
     * Observe editor events. Every listener method defaults to a no-op.
     */
    public static void addListener(EditorListener listener) {
        ToolRegistry.addListener(listener);
    }

    /**
     * Mark a {@link Screen} subclass as part of the editor flow.
     */
    public static void registerScreen(Class<? extends Screen> screenClass) {
        EditorScreens.register(screenClass);
    }

    // ---- lifecycle ----

    /**
     * Whether the editor is open.
     */
    public static boolean isActive() {
        return EditorMode.isActive();
    }

    /**
     * The active tool's id; {@code null} outside the editor.
     */
    public static String activeTool() {
        // activeSlot is only consulted while the editor is active.
        return EditorMode.isActive() ? EditorController.activeSlot().id() : null;
    }

    /**
     * Select a tool by id.
     *
     * <p>Returns whether it was selectable: the tool must exist and a paste tool must currently be offered. Outside
     * the editor this is a no-op and false.
     */
    public static boolean selectTool(String toolId) {
        if (!EditorMode.isActive()) return false;
        ToolRegistry.Slot slot = ToolRegistry.slot(toolId);
        // An unknown id fails before any paste check or slot change.
        if (slot == null) return false;
        // A paste slot is refused while no paste tool is offered, and the current tool then stays
        // selected.
        if (ToolRegistry.isPaste(slot)
                && !EditorController.pasteOfferedNow(Minecraft.getInstance())) {
            return false;
        }
        EditorController.selectSlot(slot);
        return true;
    }

    /**
     * Open the editor. Returns whether the editor is open afterwards.
     */
    public static boolean open() {
        // True only when the controller reports success and the editor mode is actually active
        // afterwards.
        return EditorController.open(
                Minecraft.getInstance()) && EditorMode.isActive();
    }

    /**
     * Close the editor. Returns the controller's result.
     */
    public static boolean close() {
        return EditorController.close(
                Minecraft.getInstance());
    }

    /**
     * Whether {@code screen} is a registered editor screen.
     */
    public static boolean isEditorScreen(Screen screen) {
        return EditorScreens.contains(screen);
    }

    /**
     * Target a blueprint by id. Outside the editor it is a no-op and false.
     */
    public static boolean setTarget(int id) {
        // Short-circuits, so the controller never sees a target change while the editor is closed.
        return EditorMode.isActive() && EditorController.setTarget(id);
    }

    /**
     * The current {@link EditorState}.
     */
    public static EditorState state() {
        return EditorController.state();
    }

    /**
     * The current crosshair ray.
     */
    public static EditorRay crosshair() {
        EditorRaycaster.Ray r = EditorRaycaster.crosshair(Minecraft.getInstance());
        // Copies the raycaster's origin and direction into the public record type.
        return new EditorRay(r.origin(), r.dir());
    }
}
