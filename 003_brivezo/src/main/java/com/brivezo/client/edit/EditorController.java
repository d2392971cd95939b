package com.brivezo.client.edit;

import com.brivezo.Buildprint;
import com.brivezo.api.BuildprintBlueprints;
import com.brivezo.api.BuildprintHud;
import com.brivezo.api.editor.BuildprintEditorPlugin;
import com.brivezo.api.editor.BuildprintPlugin;
import com.brivezo.api.editor.EditorClick;
import com.brivezo.api.editor.EditorListener;
import com.brivezo.api.editor.EditorRay;
import com.brivezo.api.editor.EditorState;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.HudLayers;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.client.gui.EditorSaveScreen;
import com.brivezo.client.gui.PasteScreen;
import com.brivezo.client.integration.AxiomEditor;
import com.brivezo.client.paste.PasteService;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.compat.ScrollSense;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignJob;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.MagicPick;
import com.brivezo.schematic.selection.MagicSelect;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.compat.InputCompat;
import com.telrario.common.compat.Keys;
import com.telrario.common.freecam.CameraChoice;
import com.telrario.common.freecam.FreecamController;
import com.telrario.common.freecam.PlayerFreeze;
import com.telrario.common.gizmo.BoxDrag;
import com.telrario.common.gizmo.GizmoDraw;
import com.telrario.common.gizmo.Handle;
import com.telrario.common.gizmo.Handles;
import com.telrario.common.mode.Modes;
import com.telrario.common.platform.Platform;
import com.telrario.common.platform.Plugin;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side controller of the editor mode:
 * {@link #toggle}/{@link #open}/{@link #close} turn it on and off, {@link #tick} runs
 * the keys and manages the freecam, {@link #frameUpdate} turns the crosshair into
 * the current tool's hover, {@link #leftPress}/{@link #rightPress} perform its
 * action.
 */
public final class EditorController {

    /** Reach of the crosshair block pick used by the editor tools. */
    public static final double PICK_REACH = 256.0;

    /** Toggles the editor. */
    private static KeyMapping toggleKey;

    private static final PlayerFreeze FREEZE = new PlayerFreeze();
    private static final HurtWatch HURT = new HurtWatch();

    /** Whether the controls card is shown. */
    private static boolean showControls = false;

    /** The built-in tool in hand - used when no custom one is. */
    private static EditorTool tool = EditorTool.SELECT;

    /** The custom tool in hand, or {@code null} for a built-in one. */
    private static ToolRegistry.Custom customSlot;

    /** The part of the gizmo the crosshair is over, recomputed each frame. */
    private static Handle hovered;

    /** A selection box grip currently being pulled. */
    private static Handle dragging;

    /** Selected box corner for keyboard resizing (corner mask), or -1. */
    private static int selectedCorner = -1;

    /** First selection corner awaiting the second click, or {@code null}. */
    private static BlockPos pendingCorner;

    /**
     * The pending first corner starts a new region appended to the set instead of
     * replacing the active one.
     */
    private static boolean addingNewRegion;

    /** One-shot request, set by {@link #onNewRegionKey}, that the next region is a new one. */
    private static boolean nextIsNewRegion;

    /** What a grip drag started from, so it can be rolled back. */
    private static BoxDrag.Box dragFrom;

    // --- MOVE gizmo grabs --------------------------------------------------------

    private static MoveProjector.Grab moveGrab;

    /** Whether the held move rides on the ground, decided once at grab. */
    private static boolean moveOnGround;

    /** Edge snapping along an axis is skipped when the face spans more cells than this. */
    private static final int MAX_SNAP_AREA = 40_000;

    private static RotateProjector.Grab rotateGrab;

    /** Degrees swept by the held turn, re-measured each frame. */
    private static int rotateSweep;

    /** The blueprint the move gizmo acts on; {@code -1} falls back to {@link ViewSettings#focused()}. */
    private static int targetBlueprintId = -1;

    /** Position alignment in progress, or null. */
    private static AutoAlignJob alignJob;

    /** A ring release under this sweep counts as a tap, a 90-degree turn. */
    private static final int TAP_DEGREES = 12;

    /** The held turn swept past {@link #TAP_DEGREES} at some point, so it is not a tap. */
    private static boolean rotateTurned;

    /** The block the gizmo turns about, or {@code null} for the blueprint's centre. */
    private static BlockPos pivot;

    /** The pivot when the current move began, so it can follow or be restored. */
    private static BlockPos movePivot;

    private EditorController() {}

    public static void init() {
        toggleKey = BuildprintClient.key("editor", Keys.KEY_G);
        HudLayers.add("editor_panel", (ctx, delta) -> { if (!BuildprintHud.isHidden()) EditorPanel.render(ctx); });
        loadPlugins();
    }

    /** Lets other mods join the editor ({@link BuildprintEditorPlugin}). */
    private static void loadPlugins() {
        // Every plugin is registered in its own try. Catching Throwable means a plugin that fails
        // with an error does not stop the others.
        for (Plugin<BuildprintEditorPlugin> p : Platform.plugins("buildprint",
                BuildprintEditorPlugin.class, BuildprintPlugin.class.getName())) {
            try {
                p.instance().registerEditor();
                Buildprint.LOGGER.info("BuildPrint editor: {} added to the editor", p.modId());
            } catch (Throwable e) {
                Buildprint.LOGGER.error("BuildPrint editor: {} failed to add to the editor", p.modId(), e);
            }
        }
    }

    /** The toggle key binding. */
    public static KeyMapping toggleKey() {
        return toggleKey;
    }

    /** Is this keypress the binding that toggles edit mode? */
    public static boolean isToggleKey(KeyEvent event) {
        return toggleKey != null && !toggleKey.isUnbound() && toggleKey.matches(event);
    }

    /** Is this backend-neutral keypress the binding that toggles edit mode? */
    public static boolean isToggleKey(KeyPress press) {
        return BuildprintClient.matches(toggleKey, press);
    }

    /** The active built-in tool. */
    public static EditorTool tool() {
        return tool;
    }

    // --- Tool slots --------------------------------------------------------

    /** The tool in hand - the custom one over a built-in. */
    public static ToolRegistry.Slot activeSlot() {
        return customSlot != null ? customSlot : ToolRegistry.builtIn(tool);
    }

    /** The group of the active tool. */
    public static String activeGroup() {
        return activeSlot().group();
    }

    /** Picks a built-in tool. */
    public static void setTool(EditorTool next) {
        // ROTATE is remapped to MOVE before the null and no-change checks.
        if (next == EditorTool.ROTATE) next = EditorTool.MOVE; // the turn ring lives on MOVE's gizmo
        // Re-picking the built-in tool already in hand does nothing, so its half-made gestures
        // survive.
        if (next == null || (next == tool && customSlot == null)) return;
        // The previous id is read before leaveCustom, so listeners see the custom tool that was in
        // hand.
        String previous = activeSlot().id();
        leaveCustom();
        tool = next;
        resetGestures();
        // The keyboard corner only means something to RESIZE.
        if (next != EditorTool.RESIZE) selectedCorner = -1;
        toolChanged(previous);
    }

    /** Selects a slot, running an action slot's work. */
    public static void selectSlot(ToolRegistry.Slot slot) {
        switch (slot) {
            case ToolRegistry.BuiltIn b -> setTool(b.tool());
            case ToolRegistry.Action a -> {
                EditorState s = state();
                if (a.usable(s)) ToolRegistry.safely(() -> a.action().run(s), a.id());
            }
            case ToolRegistry.Custom c -> {
                if (c.equals(customSlot)) return; // re-picking the active tool keeps its state
                String previous = activeSlot().id();
                leaveCustom();
                // The built-in tool is null while a custom one is in hand. leftPress and
                // rightPress switch on tool and are reached only when customSlot is null, because
                // onMouseButton returns early for custom tools.
                tool = null; // no built-in tool while a custom one is in hand
                resetGestures();
                selectedCorner = -1;
                customSlot = c;
                EditorState s = state();
                ToolRegistry.safely(() -> c.tool().onSelected(s), c.id());
                toolChanged(previous);
            }
        }
    }

    /** Deselects the custom tool in hand, if any, and tells it so. */
    private static void leaveCustom() {
        ToolRegistry.Custom c = customSlot;
        if (c == null) return;
        customSlot = null;
        ToolRegistry.safely(() -> c.tool().onDeselected(), c.id());
    }

    /** Half-made gestures belong to the tool that started them. */
    private static void resetGestures() {
        dragging = null;
        moveGrab = null;
        rotateGrab = null;
        pendingCorner = null;
    }

    private static void toolChanged(String previous) {
        String current = activeSlot().id();
        ToolRegistry.fire(l -> l.onToolChanged(previous, current));
    }

    /** The hotbar slot (1-9) whose binding matches, or 0 when none does. */
    public static int hotbarSlot(Predicate<KeyMapping> matches) {
        KeyMapping[] keys = Minecraft.getInstance().options.keyHotbarSlots;
        for (int i = 0; i < keys.length; i++) {
            // Unbound slots are skipped. Slot numbers are the array index + 1.
            if (!keys[i].isUnbound() && matches.test(keys[i])) return i + 1;
        }
        return 0;
    }

    /** Selects the Nth keyed slot. Returns whether that slot existed. */
    public static boolean selectToolByNumber(int oneBased) {
        List<ToolRegistry.Slot> slots = ToolRegistry.keyed();
        // Numbers outside 1 to the number of keyed slots select nothing.
        if (oneBased < 1 || oneBased > slots.size()) return false;
        selectSlot(slots.get(oneBased - 1));
        return true;
    }

    /** A snapshot of the editor state for plugins and listeners. */
    public static EditorState state() {
        Minecraft mc = Minecraft.getInstance();
        SelectionSet set = EditorMode.selection();
        List<BlockPos[]> regions = new ArrayList<>();
        // Each region is reduced to its min and max corners.
        for (RegionSelection r : set.regions()) regions.add(new BlockPos[] { r.min(), r.max() });
        LoadedSchematic target = targetBlueprint();
        // Before the game renderer exists, the camera reads as the origin.
        Vec3 cam = mc.gameRenderer != null ? WorldRender.camera().position() : Vec3.ZERO;
        // The active index is -1 for an empty set, and the target id is -1 when there is none.
        return new EditorState(List.copyOf(regions), set.isEmpty() ? -1 : set.activeIndex(),
                target != null ? target.id() : -1, cam);
    }

    /** The blueprint the move gizmo acts on - the chosen target, else the focused blueprint. */
    public static LoadedSchematic targetBlueprint() {
        // A target id whose blueprint is gone falls back to the focused blueprint.
        if (targetBlueprintId >= 0) {
            LoadedSchematic l = SchematicManager.get(targetBlueprintId);
            if (l != null) return l;
        }
        return ViewSettings.focused();
    }

    /** Targets a blueprint by id if it exists and is visible. */
    public static boolean setTarget(int id) {
        LoadedSchematic l = SchematicManager.get(id);
        if (l == null || !l.isVisible()) return false;
        setTargetBlueprint(l);
        return true;
    }

    /** Makes a blueprint the target and focuses it in the view settings. */
    public static void setTargetBlueprint(LoadedSchematic l) {
        if (l == null) return;
        // Listeners hear only about an actual change. Focus is set every time.
        boolean changed = targetBlueprintId != l.id();
        targetBlueprintId = l.id();
        if (changed) ToolRegistry.fire(e -> e.onTargetChanged(l.id()));
        ViewSettings.setFocused(l.id());
    }

    /** The nearest visible blueprint whose bounding box the crosshair ray hits. */
    private static LoadedSchematic blueprintUnderCrosshair(Minecraft mc) {
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        LoadedSchematic best = null;
        double tMin = Double.MAX_VALUE;
        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(l);
            // World bounds are inclusive block coordinates, so the outer faces are at max + 1. A
            // single block at x = 5 spans 5 to 6.
            AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(),
                    wb.maxX() + 1.0, wb.maxY() + 1.0, wb.maxZ() + 1.0);
            double t = EditorRaycaster.rayAabb(ray, box);
            // A negative t means no hit in front of the camera. The nearest hit wins.
            if (t >= 0 && t < tMin) {
                tMin = t;
                best = l;
            }
        }
        return best;
    }

    // --- Client tick -------------------------------------------------------

    /** Runs the keys and manages the freecam. */
    public static void tick(Minecraft mc) {
        if (toggleKey != null) {
            while (toggleKey.consumeClick()) toggle(mc);
        }
        // This runs even while the editor is off.
        QuickActionsClash.tick(mc, toggleKey);
        if (!EditorMode.isActive()) return;

        // Axiom's editor is active: leave ours.
        if (AxiomEditor.active()) {
            close(mc);
            return;
        }
        // Taking damage in freecam leaves the editor.
        if (EditorMode.freecam() != null && mc.player != null
                && HURT.hurt(mc.player.getHealth() + mc.player.getAbsorptionAmount())) {
            close(mc);
            overlay(Component.translatable("buildprint.editor.left.hurt"));
            return;
        }
        // Free camera became forbidden: end the freecam, keep the editor.
        if (EditorMode.freecam() != null && CameraChoice.forbidden()) {
            // Only the camera ends. The editor stays open on the walking camera.
            stopFreecam(mc);
            overlay(Component.translatable("buildprint.editor.camera.forbidden"));
        }
        // The freecam does not tick while the game is paused.
        if (EditorMode.freecam() != null && !mc.isPaused()) {
            EditorMode.freecam().tick(mc, mc.mouseHandler.isMouseGrabbed());
        }
        tickAlign();
        // The paste check runs every 10 player ticks, not every tick.
        if (mc.player != null && mc.player.tickCount % 10 == 0) updatePaste(mc);
    }

    /** Cycles the target blueprint (place group) or the active region. */
    public static void cycleTarget(int delta) {
        if ("place".equals(activeGroup())) { cycleBlueprint(delta); return; }
        EditorMode.selection().cycleActive(delta);
        selectedCorner = -1; // corner indices belong to one box, not the set
    }

    /** Makes the next or previous loaded blueprint the target. */
    private static void cycleBlueprint(int delta) {
        List<LoadedSchematic> all = SchematicManager.snapshot();
        if (all.isEmpty()) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        LoadedSchematic target = targetBlueprint();
        int cur = 0;
        for (int i = 0; i < all.size(); i++) {
            // A target missing from the list starts the cycle from index 0.
            if (target != null && all.get(i).id() == target.id()) { cur = i; break; }
        }
        // floorMod wraps both ways: index 0 with delta -1 in a list of 3 gives 2.
        LoadedSchematic next = all.get(Math.floorMod(cur + delta, all.size()));
        setTargetBlueprint(next);
        overlay(Component.literal(next.displayName()));
    }

    public static void toggleControlsCard() {
        showControls = !showControls;
    }

    public static void deleteActiveRegion() {
        if (EditorMode.selection().isEmpty()) return;
        EditorMode.selection().removeActive();
        regionRemoved();
    }

    private static void regionRemoved() {
        pendingCorner = null;
        selectedCorner = -1;
        overlay(Component.literal(keyboard(Component.translatable("buildprint.editor.region.removed").getString())));
    }

    /** Cancels a pending corner, or removes the nearest region the crosshair hits. */
    private static void removeAimedRegion(Minecraft mc) {
        if (pendingCorner != null) {
            pendingCorner = null;
            addingNewRegion = false;
            return;
        }
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        SelectionSet set = EditorMode.selection();
        int nearest = -1;
        double tMin = Double.MAX_VALUE;
        for (int i = 0; i < set.size(); i++) {
            // Same nearest-hit rule as for blueprints, over the region boxes.
            double t = EditorRaycaster.rayAabb(ray, set.regions().get(i).aabb());
            if (t >= 0 && t < tMin) {
                tMin = t;
                nearest = i;
            }
        }
        if (nearest >= 0 && set.remove(nearest)) regionRemoved();
    }

    public static boolean deleteRegion(int index) {
        if (!EditorMode.selection().remove(index)) return false;
        pendingCorner = null;
        selectedCorner = -1;
        return true;
    }

    public static void clearSelection() {
        EditorMode.selection().clear();
        pendingCorner = null;
        selectedCorner = -1;
    }

    // --- Frame (renderer) update -------------------------------------------

    /** Applies held gestures and re-picks which gizmo part the crosshair sits over. */
    public static void frameUpdate(Minecraft mc) {
        if (!EditorMode.isActive()) { hovered = null; return; }
        RegionSelection active = EditorMode.selection().active();
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        Vec3 camPos = WorldRender.camera().position();

        // The selection history is given the current selection and time every frame.
        EditorMode.history().observe(EditorMode.selection(), System.currentTimeMillis());

        if (tool == EditorTool.MAGIC) updateMagicHover(mc);
        else if (hoverAt != null) forgetHover();

        if (tool == EditorTool.MOVE) {
            LoadedSchematic target = targetBlueprint();
            // Without a target the move gizmo has nothing to show or pull.
            if (target == null) { hovered = null; return; }
            if (moveGrab != null) {
                MoveProjector.apply(moveGrab, target.placement(), ray);
                snapMove(mc, target);
                if (pivot != null && movePivot != null) {
                    Placement p = target.placement();
                    // The pivot rides along with the move. It is the pivot saved at grab time,
                    // shifted by how far the origin has moved since the grab.
                    pivot = movePivot.offset(p.originX - moveGrab.ox(), p.originY - moveGrab.oy(), p.originZ - moveGrab.oz());
                }
                target.showForPlacing();
                hovered = moveGrab.handle();
                return;
            }
            if (rotateGrab != null) {
                RotateProjector.apply(rotateGrab, target, ray);
                target.showForPlacing();
                rotateSweep = RotateProjector.sweptDegrees(rotateGrab, ray);
                // rotateTurned latches once the sweep reaches TAP_DEGREES. Swinging the ring back
                // near zero before release still does not count as a tap.
                if (Math.abs(rotateSweep) >= TAP_DEGREES) rotateTurned = true;
                hovered = rotateGrab.handle();
                return;
            }
            hovered = Handles.pickNearest(Handles.transform(transformAnchor(target), camPos), ray.gizmo());
            return;
        }

        if (dragging != null && active != null) {
            // The dragged box is snapped on every frame and written back into the active region.
            BoxDrag.Box box = snapBox(mc, active, BoxDrag.drag(active.min(), active.max(), dragging, ray.gizmo()));
            active.setCornerA(box.lo());
            active.setCornerB(box.hi());
            hovered = dragging; // locked to the grabbed grip until release
            return;
        }
        if (tool == EditorTool.RESIZE && active != null) {
            hovered = Handles.pick(Handles.box(active.min(), active.max(), selectedCorner, camPos), ray.gizmo());
        } else {
            hovered = null;
        }
    }

    // --- Gizmo feedback for the renderer -------------------------------------

    /** Whether a move or turn is being pulled. */
    public static boolean gizmoHeld() {
        return moveGrab != null || rotateGrab != null;
    }

    /** The gizmo part under the crosshair, or {@code null}. */
    public static Handle hoveredHandle() {
        return hovered;
    }

    /** The held turn, or {@code null} when nothing is being turned. */
    public static RotateProjector.Grab rotateDrag() {
        return rotateGrab;
    }

    /** Degrees swept by the held turn. */
    public static int rotateSweep() {
        return rotateSweep;
    }

    /** Selected RESIZE corner mask, or -1. */
    public static int selectedCorner() {
        return tool == EditorTool.RESIZE ? selectedCorner : -1;
    }

    /** Whether the controls card is open. */
    public static boolean showControls() {
        return showControls;
    }

    /** The first corner waiting for its second click. */
    public static BlockPos pendingCorner() {
        return pendingCorner;
    }

    // --- Input -----------------------------------------------------------------

    /** A pressed or released mouse button. */
    public static void onMouseButton(MouseButtonInfo info, int action) {
        onMouseButton(info.button(), info.modifiers(), action);
    }

    public static void onMouseButton(int button, int modifiers, int action) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        boolean press = action == Keys.PRESS;
        boolean shift = (modifiers & Keys.MOD_SHIFT) != 0;
        // A mouse button bound to a hotbar slot selects the tool with that number.
        if (button != Keys.MOUSE_BUTTON_LEFT && button != Keys.MOUSE_BUTTON_RIGHT) {
            // Mouse buttons are matched to hotbar bindings by their saved key name. The release of
            // such a button is swallowed too.
            String name = InputConstants.Type.MOUSE.getOrCreate(button).getName();
            int slot = hotbarSlot(k -> k.saveString().equals(name));
            if (slot > 0) {
                if (press) selectToolByNumber(slot);
                return;
            }
        }

        // A custom tool in hand receives every click.
        if (customSlot != null) {
            ToolRegistry.Custom c = customSlot;
            // The custom tool gets left as 0, right as 1, middle as 2, and any other button as its
            // raw number.
            int b = button == Keys.MOUSE_BUTTON_LEFT ? 0
                    : button == Keys.MOUSE_BUTTON_RIGHT ? 1 : button == Keys.MOUSE_BUTTON_MIDDLE ? 2 : button;
            EditorRaycaster.Ray r = EditorRaycaster.crosshair(mc);
            EditorClick click = new EditorClick(b, press, shift,
                    (modifiers & Keys.MOD_CONTROL) != 0, (modifiers & Keys.MOD_ALT) != 0,
                    new EditorRay(r.origin(), r.dir()), state());
            // A custom tool that throws is contained by ToolRegistry.safely, with false as the
            // fallback.
            ToolRegistry.safely(() -> c.tool().onMouseButton(click), false, c.id());
            return;
        }

        if (button == Keys.MOUSE_BUTTON_LEFT) {
            // ALT is read at the moment of the press.
            if (press) leftPress(mc, altDown()); else leftRelease();
        } else if (button == Keys.MOUSE_BUTTON_RIGHT && press) {
            rightPress(mc);
        } else if (button == Keys.MOUSE_BUTTON_MIDDLE && press) {
            flipSide();
        }
    }

    private static void leftPress(Minecraft mc, boolean alt) {
        // A locked target blocks every tool that moves things, before the tool runs.
        if (movesThings(tool) && lockedTargetWarning(mc)) return;
        if (turnsThings(tool) && fixedTargetWarning(mc, targetBlueprint())) return;
        switch (tool) {
            case SELECT -> selectClick(mc);
            case MAGIC -> { BlockPos at = EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), PICK_REACH, true); magicAt(mc, at, MagicAction.ADD, magicMode); }
            case MOVE -> movePress(mc, alt);
            case RESIZE -> resizePress(mc);
            case PLACE -> placeAtCrosshair(mc);
            case AUTO_ALIGN -> startAlign(mc);
            case SAVE -> save(mc);
            case PASTE -> paste(mc);
            default -> {
            }
        }
    }

    /** Grabs the hovered gizmo part; off the gizmo, ALT sets the pivot and a click picks a target. */
    private static void movePress(Minecraft mc, boolean alt) {
        LoadedSchematic target = targetBlueprint();
        if (hovered == null) {
            // Picking a different target drops the pivot.
            if (alt && target != null) setPivot(computePivot(mc, target));
            else if (pickTarget(mc) != target) pivot = null;
            return;
        }
        if (target == null) return;
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        if (hovered.kind() == Handle.Kind.ARC) {
            if (fixedTargetWarning(mc, target)) return;
            rotateGrab = RotateProjector.begin(hovered, target, ray, pivot);
            rotateTurned = false;
        } else {
            moveGrab = MoveProjector.begin(hovered, target.placement(), ray);
            movePivot = pivot;
            // Whether the build stands on the ground is decided once, at grab, from the bounds
            // bottom and the ground under the footprint. snapMove keeps using that answer for the
            // whole drag.
            moveOnGround = EditorSnap.standing(DiffScanner.worldBounds(target).minY(), restUnder(mc, target));
        }
    }

    /** Sets the pivot; setting the same block again, or none, clears it. */
    private static void setPivot(BlockPos at) {
        // Choosing the block that is already the pivot clears it, and so does a null pick.
        pivot = at == null || at.equals(pivot) ? null : at;
        GUIDE.did(ToolGuide.Did.PIVOT);
    }

    /** The first ghost block along the crosshair ray, else the solid world block hit, else {@code null}. */
    private static BlockPos computePivot(Minecraft mc, LoadedSchematic target) {
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        BlockPos worldPos = EditorRaycaster.pickBlock(mc, ray, PICK_REACH, true);
        boolean solid = !mc.level.getBlockState(worldPos).isAir();
        // The ray is sampled every 1/8 block, up to the world block it hits or PICK_REACH when it
        // hits air. At full reach that is 2048 samples. A ghost block in front of the hit block
        // wins over it.
        double len = solid ? Math.sqrt(worldPos.distToCenterSqr(ray.origin())) : PICK_REACH;
        for (double t = 0; t < len; t += 0.125) {
            BlockPos at = BlockPos.containing(ray.origin().add(ray.dir().scale(t)));
            if (inGhost(target, at)) return at;
        }
        // With no ghost block on the ray, the hit block is used only if it is not air. Otherwise
        // there is no pivot.
        return solid ? worldPos : null;
    }

    /** Whether a world cell holds a non-air block of the (flipped and turned) ghost. */
    private static boolean inGhost(LoadedSchematic l, BlockPos at) {
        Placement p = l.placement();
        Schematic s = l.schematic();
        int y = at.getY() - p.originY;
        // Rows outside the schematic's height hold no ghost.
        if (y < 0 || y >= s.height()) return false;
        // The world column is mapped back through the placement's rotation and flip to schematic x
        // and z before the bounds check.
        FootprintTransform.XZ local = FootprintTransform.inverse(
                p.rotation, p.flipped, s.width(), s.length(), at.getX() - p.originX, at.getZ() - p.originZ);
        return local.x() >= 0 && local.x() < s.width()
                && local.z() >= 0 && local.z() < s.length()
                && !s.blocks().get(local.x(), y, local.z()).isAir();
    }

    public static boolean onPivotKey(Minecraft mc) {
        LoadedSchematic target = targetBlueprint();
        if (tool != EditorTool.MOVE || target == null) return false;
        setPivot(computePivot(mc, target));
        return true;
    }

    public static boolean onPivotResetKey() {
        if (tool != EditorTool.MOVE) return false;
        pivot = null;
        overlay(Component.translatable("buildprint.editor.card.move.reset"));
        return true;
    }

    public static boolean onNewRegionKey() {
        if (tool != EditorTool.SELECT && tool != EditorTool.MAGIC) return false;
        nextIsNewRegion = true;
        overlay(Component.translatable("buildprint.editor.card.select.new"));
        return true;
    }

    /** Where the gizmo sits - the pivot, or the centre while none is set. */
    public static Vec3 transformAnchor(LoadedSchematic l) {
        return pivot != null ? Vec3.atCenterOf(pivot) : gizmoAnchor(l);
    }

    /** The pivot for the renderer, {@code null} outside MOVE. */
    public static BlockPos pivot() {
        return tool == EditorTool.MOVE ? pivot : null;
    }

    private static void leftRelease() {
        // A turn that barely moved is a tap: one 90-degree turn.
        if (rotateGrab != null && Math.abs(rotateSweep) < TAP_DEGREES && !rotateTurned) turnTarget(1);
        if (rotateGrab != null) GUIDE.did(ToolGuide.Did.TURNED);
        if (moveGrab != null) GUIDE.did(ToolGuide.Did.MOVED);
        if (dragging != null) GUIDE.did(ToolGuide.Did.BOX_DRAGGED);
        dragging = null;
        moveGrab = null;
        rotateGrab = null;
        rotateSweep = 0;
    }

    /** Turns the target {@code quarters} 90-degree steps about the pivot or its centre. */
    private static void turnTarget(int quarters) {
        LoadedSchematic target = targetBlueprint();
        Minecraft mc = Minecraft.getInstance();
        if (target == null || lockedTargetWarning(mc) || fixedTargetWarning(mc, target)) return;
        DiffScanner.WorldBounds bounds = DiffScanner.worldBounds(target);
        Placement.Rotation rotation = target.placement().rotation.turned(quarters);
        int cx = PlacementTransform.centreX2(bounds);
        int cz = PlacementTransform.centreZ2(bounds);
        // Centres are in doubled coordinates so a centre between two blocks is still an integer.
        // The pivot is doubled to match. Without a pivot the target turns about its own bounds
        // centre.
        int[] centre = pivot == null ? new int[] { cx, cz }
                : PlacementTransform.centreAfterTurn(cx, cz, pivot.getX() * 2, pivot.getZ() * 2, quarters);
        // The rotation is computed from the current placement before the turn is applied.
        PlacementTransform.rotateAround(target, rotation, centre[0], centre[1]);
        target.showForPlacing();
        GUIDE.did(ToolGuide.Did.TURNED);
    }

    /** The hint for the current tool and hovered gizmo part, or {@code null}. */
    public static Component contextHint() {
        if (tool == EditorTool.MAGIC) {
            return Component.translatable("buildprint.editor.hint.magic", Component.translatable(magicMode.key()));
        }
        Handle h = tool == EditorTool.MOVE ? hovered : null;
        if (h == null) return null;
        String key = switch (h.kind()) {
            case ARC -> "turn";
            case CENTER -> "flip";
            case PLANE -> "plane";
            // Other grips are axis arrows, and axis 1 is vertical.
            default -> h.axis() == 1 ? "up" : "across";
        };
        return Component.translatable("buildprint.editor.hint." + key);
    }

    private static void rightPress(Minecraft mc) {
        switch (tool) {
            case SELECT -> removeAimedRegion(mc);
            // Magic wand: removes the picked blocks from the active region.
            case MAGIC -> magicAt(mc, EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), PICK_REACH, true), MagicAction.REMOVE, magicMode);
            case MOVE -> {
                // Ring turns back, centre flips, anywhere else brings the build to the viewer.
                if (hovered != null && hovered.kind() == Handle.Kind.ARC) turnTarget(-1);
                else if (hovered != null && hovered.kind() == Handle.Kind.CENTER) flipTarget(mc);
                else bringToViewer(mc);
            }
            // Drops the keyboard corner.
            case RESIZE -> selectedCorner = -1;
            case PLACE -> bringToViewer(mc);
            case AUTO_ALIGN -> cancelAlign();
            default -> {
            }
        }
    }

    /** Flips the target, unless its orientation is fixed. */
    private static void flipTarget(Minecraft mc) {
        LoadedSchematic target = targetBlueprint();
        if (target == null || lockedTargetWarning(mc) || fixedTargetWarning(mc, target)) return;
        target.placement().toggleFlip();
        target.showForPlacing();
        overlay(Component.translatable(
                target.placement().flipped ? "buildprint.editor.flipped" : "buildprint.editor.unflipped",
                target.displayName()));
    }

    /** Starts auto-alignment of the aimed (or current) target. */
    private static void startAlign(Minecraft mc) {
        LoadedSchematic l = pickTarget(mc);
        // pickTarget may have switched the target, so the checks run again on the build it gives.
        if (l == null || lockedTargetWarning(mc) || fixedTargetWarning(mc, l)) return;
        alignJob = AutoAlignService.start(l);
        GUIDE.did(ToolGuide.Did.ALIGNED);
    }

    /** Stops the align in progress. */
    private static void cancelAlign() {
        AutoAlignService.cancel();
        alignJob = null;
    }

    /** Shows a running align's progress, and its outcome once finished. */
    private static void tickAlign() {
        if (alignJob == null) return;
        if (!alignJob.phase().finished()) {
            overlay(Component.translatable("buildprint.editor.aligning", alignJob.percent()));
            return;
        }
        // The job is cleared before its outcome is claimed, so the outcome is handled only once.
        // If the claim fails, no message is shown here.
        AutoAlignJob job = alignJob;
        alignJob = null;
        if (!job.claimOutcome()) return;
        Component outcome = job.outcomeMessage(false);
        if (outcome != null) overlay(outcome);
    }

    /** Targets the blueprint under the crosshair, else keeps the current one; says so when there is none. */
    private static LoadedSchematic pickTarget(Minecraft mc) {
        LoadedSchematic aimed = blueprintUnderCrosshair(mc);
        if (aimed != null) setTargetBlueprint(aimed);
        LoadedSchematic l = aimed != null ? aimed : targetBlueprint();
        if (l == null) overlay(Component.translatable("buildprint.editor.no_blueprint"));
        return l;
    }

    /** Step accumulator for the rolled wheel. */
    private static final WheelSteps WHEEL = new WheelSteps();
    private static EditorWheel.Job scrolling;

    /** How long a scrolled side stays held after the last wheel step. */
    private static final long SIDE_HOLD_MS = 1_200;
    private static RegionSelection heldBox;
    private static int litSide = -1;
    private static int heldSide = -1;
    private static long sideHeldUntil;
    // The side a middle click flipped away from, remembered for its box only.
    private static int flippedFrom = -1;
    private static RegionSelection flippedBox;

    /** Step accumulator for the tilted (sideways) wheel. */
    private static final WheelSteps SIDEWAYS = new WheelSteps();
    private static EditorWheel.Job scrollingSideways;

    /** How long the wheel axes stay shown after the last wheel step. */
    private static final long AXES_LINGER_MS = 1_200;
    private static long axesShownUntil;

    private static EditorWheel.Job wheelJob() {
        RegionSelection box = EditorMode.selection().active();
        EditorWheel.Holding holding = EditorWheel.Holding.NOTHING;
        // The first matching case wins: wand, then a build under MOVE or PLACE, then a selected
        // corner, then a finished box.
        if (tool == EditorTool.MAGIC) holding = EditorWheel.Holding.MAGIC;
        else if ((tool == EditorTool.MOVE || tool == EditorTool.PLACE) && targetBlueprint() != null) holding = EditorWheel.Holding.BUILD;
        else if (tool == EditorTool.RESIZE && box != null && selectedCorner >= 0) holding = EditorWheel.Holding.CORNER;
        else if ((tool == EditorTool.RESIZE || tool == EditorTool.SELECT) && box != null && pendingCorner == null) holding = EditorWheel.Holding.BOX;
        return EditorWheel.job(holding, EditorMode.freecam() != null, ctrlDown(), altDown());
    }

    private static final ToolGuide GUIDE = new ToolGuide(
            () -> ConfigManager.get().editorGuideDone, ConfigManager::save);

    /** How far past a build the push axes extend. */
    private static final double AXIS_PAST_BUILD = 3;

    /** How far either way of a selected corner its axes extend. */
    private static final double AXIS_FROM_CORNER = 4;

    /** Whether a magic pick is running on a worker. */
    private static volatile boolean magicRunning;

    /** What the wand would take under the aim, computed on a worker and shown before the click. */
    private static volatile Set<MagicSelect.Pos> hoverPicked;
    private static int[] hoverBox;
    private static BlockPos hoverAt;
    private static long hoverSince;
    private static Level hoverLevel;

    /** Bumped whenever the hover is forgotten: a finished pick only lands while its number is still current. */
    private static int hoverRun;

    /** A click made while a pick was running - applied once it finishes. */
    private static MagicClick queuedClick;

    /** What the guide needs, read from the current state. */
    private static Set<ToolGuide.Need> guideNeeds() {
        RegionSelection box = EditorMode.selection().active();
        return ToolGuide.needs(pendingCorner != null, box != null, selectedCorner >= 0,
                hoverPicked != null, box != null && box.only() != null, targetBlueprint() != null);
    }

    /** The guide card for the current tool, or {@code null} while the guide is off. */
    public static ToolGuide.Shown guide() {
        if (!ConfigManager.get().editorGuide) return null;
        EditorTool held = tool == EditorTool.ROTATE ? EditorTool.MOVE : tool;
        return GUIDE.frame(held != null ? held.id() : null, guideNeeds(), System.currentTimeMillis());
    }

    /** Skips the current guide step; {@code true} when it did. */
    public static boolean onGuideSkipKey() {
        return ConfigManager.get().editorGuide && GUIDE.skip(guideNeeds());
    }

    /** The world point the guide's arrow points at, or {@code null} when there is none. */
    public static Vec3 guideAnchor(ToolGuide.Anchor anchor) {
        RegionSelection box = EditorMode.selection().active();
        LoadedSchematic target = targetBlueprint();
        Vec3 eye = WorldRender.camera().position();
        return switch (anchor) {
            case AIM -> null;
            case BUILD -> target != null ? gizmoAnchor(target) : null;
            case GIZMO_ARROW, GIZMO_RING -> {
                if (target == null) yield null;
                Handle.Kind kind = anchor == ToolGuide.Anchor.GIZMO_RING
                        ? Handle.Kind.ARC : Handle.Kind.AXIS;
                Vec3 at = null;
                for (Handle h : Handles.transform(transformAnchor(target), eye)) {
                    if (h.kind() == kind) {
                        // The ring's anchor point is the middle entry of its arc points.
                        at = kind == Handle.Kind.ARC ? h.arcPoints().get(h.arcPoints().size() / 2)
                                : h.arrowTip();
                        break;
                    }
                }
                // When the gizmo has no grip of that kind, the arrow points at the gizmo centre.
                yield at != null ? at : transformAnchor(target);
            }
            case BOX_CORNER -> box == null ? null
                    : selectedCorner >= 0
                    ? Handles.cornerPos(box.min(), box.max(), selectedCorner)
                    : aimedCorner(box);
            case FIRST_CORNER -> pendingCorner != null ? Vec3.atCenterOf(pendingCorner) : null;
            case HOVER -> {
                int[] b = magicHoverBox();
                // The hover box holds inclusive bounds as {minX, maxX, minY, maxY, minZ, maxZ}.
                // The guide points at the middle of its top: x from 2 to 5 gives 4.0.
                yield b != null ? new Vec3((b[0] + b[1] + 1) / 2.0, b[3] + 1,
                        (b[4] + b[5] + 1) / 2.0) : null;
            }
            // The aimed face's centre; with no face aimed, the box's centre.
            case AIMED_SIDE -> {
                MagicSelect.Face f = wheelSide();
                if (f == null) yield box != null ? box.aabb().getCenter() : null;
                double u = (f.u0() + f.u1()) / 2.0;
                double v = (f.v0() + f.v1()) / 2.0;
                yield f.axis() == 0 ? new Vec3(f.plane(), u, v)
                        : f.axis() == 1 ? new Vec3(u, f.plane(), v) : new Vec3(u, v, f.plane());
            }
        };
    }

    /** The box corner closest in angle to the crosshair ray. */
    private static Vec3 aimedCorner(RegionSelection box) {
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(Minecraft.getInstance());
        Vec3 best = null;
        double nearest = Double.MAX_VALUE;
        for (int mask = 0; mask < 8; mask++) {
            Vec3 at = Handles.cornerPos(box.min(), box.max(), mask);
            Vec3 to = at.subtract(ray.origin());
            double along = to.dot(ray.dir());
            // Corners behind (or right at) the camera are not aimed at.
            if (along <= 0.1) continue;
            // Perpendicular distance divided by distance along the ray is the tangent of the angle
            // off the crosshair, so corners are compared by angle, not by distance.
            double off = to.subtract(ray.dir().scale(along)).length() / along;
            if (off < nearest) { nearest = off; best = at; }
        }
        return best;
    }

    /** What the wheel does right now. */
    public static Component wheelHint() {
        return Component.translatable(wheelJob().hint());
    }

    /** Routes a wheel event to the sideways or rolled handler, whichever axis dominates. */
    public static void onScroll(double sideways, double scrollDelta) {
        // The axis with the larger movement decides. A tie goes to the rolled wheel.
        if (Math.abs(sideways) > Math.abs(scrollDelta)) onSidewaysScroll(sideways);
        else onScroll(scrollDelta);
    }

    /** A tilted wheel's sideways steps move the build or the selected corner left or right. */
    public static void onSidewaysScroll(double delta) {
        if (delta == 0) return;
        EditorWheel.Job job = wheelJob();
        if (job != EditorWheel.Job.PUSH_BUILD && job != EditorWheel.Job.MOVE_CORNER) return;
        // A change of job resets the accumulator, so leftover partial steps do not carry into the
        // new job.
        if (job != scrollingSideways) SIDEWAYS.reset();
        scrollingSideways = job;
        long now = System.currentTimeMillis();
        int step = SIDEWAYS.feed(delta, now, computeWheelGap(job));
        if (step == 0) return;
        // A positive sideways step moves left relative to the camera's yaw.
        int[] d = MoveNudge.facing(cameraYaw(), step > 0 ? MoveNudge.Dir.LEFT : MoveNudge.Dir.RIGHT);
        axesShownUntil = now + AXES_LINGER_MS;
        if (job == EditorWheel.Job.PUSH_BUILD) { nudge(d); GUIDE.did(ToolGuide.Did.PUSHED); }
        else { moveCorner(d); GUIDE.did(ToolGuide.Did.CORNER_WHEELED); }
    }

    /** Minimum time between wheel steps for a job, in milliseconds. */
    private static long computeWheelGap(EditorWheel.Job job) {
        return switch (job) {
            // Tool and wand mode stepping are throttled the most, and the camera speed less.
            case NEXT_TOOL, MAGIC_MODE -> 160L;
            case CAMERA_SPEED -> 70L;
            default -> 50L;
        };
    }

    /** Applies a rolled wheel step to the current wheel job. */
    public static void onScroll(double scrollDelta) {
        if (scrollDelta == 0) return;
        EditorWheel.Job job = wheelJob();
        if (job != scrolling) WHEEL.reset();
        scrolling = job;

        int step = WHEEL.feed(scrollDelta, System.currentTimeMillis(), computeWheelGap(job));
        if (step == 0) return;
        if (job == EditorWheel.Job.PUSH_BUILD || job == EditorWheel.Job.MOVE_CORNER)
            axesShownUntil = System.currentTimeMillis() + AXES_LINGER_MS;
        Vec3 look = EditorRaycaster.crosshair(Minecraft.getInstance()).dir();
        switch (job) {
            // Rolling forward steps the tool list backward.
            case NEXT_TOOL -> stepTool(-step);
            case MAGIC_MODE -> stepMagicMode(step);
            case CAMERA_SPEED -> {
                FreecamController camera = EditorMode.freecam();
                camera.stepSpeed(step);
                camera.releaseSprint();
                overlay(Component.translatable("buildprint.editor.camera.speed",
                        String.format(Locale.ROOT, "%.1f", camera.speedMultiplier())));
            }
            case PUSH_BUILD -> {
                nudge(MoveNudge.alongLook(look.x, look.y, look.z, step > 0));
                GUIDE.did(ToolGuide.Did.PUSHED);
            }
            case MOVE_CORNER -> {
                moveCorner(MoveNudge.alongLook(look.x, look.y, look.z, step > 0));
                GUIDE.did(ToolGuide.Did.CORNER_WHEELED);
            }
            case MOVE_SIDE -> {
                // The aimed side stays held between steps; which way is "out" depends on
                // which side of the box the eye is on.
                RegionSelection r = EditorMode.selection().active();
                int side = aimedSide(r);
                heldBox = r;
                heldSide = side;
                sideHeldUntil = System.currentTimeMillis() + SIDE_HOLD_MS;
                int[] lo = lowCorner(r), hi = highCorner(r);
                // ScrollSense.away() gives the wheel sign that means away, so the wheel direction
                // is turned into away or toward before it is compared with the side's outward
                // direction.
                boolean away = step * ScrollSense.away() > 0;
                // side / 2 is the side's axis. The eye's coordinate on that axis decides which
                // direction counts as away from the viewer.
                double eye = coord(WorldRender.camera().position(), side / 2);
                MoveNudge.moveSide(lo, hi, side, MoveNudge.outIsAway(side, lo, hi, eye) == away);
                setBox(r, lo, hi);
                GUIDE.did(ToolGuide.Did.SIDE_WHEELED);
            }
            default -> {
            }
        }
    }

    private static int[] lowCorner(RegionSelection r) {
        BlockPos p = r.min();
        return new int[] { p.getX(), p.getY(), p.getZ() };
    }

    private static int[] highCorner(RegionSelection r) {
        BlockPos p = r.max();
        return new int[] { p.getX(), p.getY(), p.getZ() };
    }

    private static void setBox(RegionSelection r, int[] lo, int[] hi) {
        r.setCornerA(new BlockPos(lo[0], lo[1], lo[2]));
        r.setCornerB(new BlockPos(hi[0], hi[1], hi[2]));
    }

    /**
     * The side (0-5) of the box the wheel acts on: the held side while a scroll holds
     * the box, else the side the crosshair aims at, flipped if a middle click asked so.
     */
    private static int aimedSide(RegionSelection r) {
        // Within SIDE_HOLD_MS of the last step, the side stays fixed even if the crosshair drifts
        // onto another face of the same box.
        if (r == heldBox && System.currentTimeMillis() < sideHeldUntil) return heldSide;
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(Minecraft.getInstance());
        Vec3 o = ray.origin(), d = ray.dir();
        // The previous lit side is passed back to MoveNudge.aimedSide on each call.
        litSide = MoveNudge.aimedSide(
                new double[]{o.x, o.y, o.z}, new double[]{d.x, d.y, d.z},
                lowCorner(r), highCorner(r), litSide);
        // A new box or a new aimed side forgets the flip.
        if (litSide != flippedFrom || r != flippedBox) flippedFrom = -1;
        // Sides come in pairs: 0-1 on x, 2-3 on y, 4-5 on z. An even number is the low face and an
        // odd one the high face.
        return flippedFrom >= 0 ? MoveNudge.across(litSide) : litSide;
    }

    /**
     * Middle click switches the wheel to the opposite side of the box.
     *
     * @return whether a side was flipped
     */
    private static boolean flipSide() {
        if (wheelJob() != EditorWheel.Job.MOVE_SIDE) return false;
        RegionSelection r = EditorMode.selection().active();
        int cur = aimedSide(r);
        int next = MoveNudge.across(cur);
        // While a scroll is holding a side, the flip changes the held side too, so the next wheel
        // step acts on the flipped side.
        if (r == heldBox && System.currentTimeMillis() < sideHeldUntil) heldSide = next;
        flippedBox = r;
        // flippedFrom records the lit side only when the new side is its opposite. Flipping an
        // already flipped side returns to the lit side and clears the flip.
        flippedFrom = next == MoveNudge.across(litSide) ? litSide : -1;
        return true;
    }

    /** The camera's yaw. */
    private static float cameraYaw() {
        return WorldRender.camera().yRot();
    }

    /** One axis line to draw: its ends and which axis it is. */
    public record WheelAxis(Vec3 from, Vec3 to, int axis) {
    }

    /** The axis lines the wheel moves along: through the build when pushing it, through the corner when moving one. */
    public static List<WheelAxis> wheelAxes() {
        EditorWheel.Job job = wheelJob();
        Minecraft mc = Minecraft.getInstance();
        Vec3 look = EditorRaycaster.crosshair(mc).dir();
        int along = axisOf(MoveNudge.alongLook(look.x, look.y, look.z, true));
        int sideways = axisOf(MoveNudge.facing(cameraYaw(), MoveNudge.Dir.RIGHT));

        if (job == EditorWheel.Job.PUSH_BUILD) {
            LoadedSchematic target = targetBlueprint();
            if (target == null || moveGrab != null || rotateGrab != null) return List.of();
            // Shown only while the target is aimed at, or shortly after a wheel step.
            if (System.currentTimeMillis() > axesShownUntil
                    && blueprintUnderCrosshair(mc) != target) return List.of();
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(target);
            double[] lo = {b.minX(), b.minY(), b.minZ()};
            double[] hi = {b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1};
            Vec3 at = gizmoAnchor(target);
            return List.of(
                    axisThrough(at, along, lo[along] - AXIS_PAST_BUILD, hi[along] + AXIS_PAST_BUILD),
                    axisThrough(at, sideways, lo[sideways] - AXIS_PAST_BUILD, hi[sideways] + AXIS_PAST_BUILD));
        }
        if (job == EditorWheel.Job.MOVE_CORNER) {
            RegionSelection box = EditorMode.selection().active();
            Vec3 at = Handles.cornerPos(box.min(), box.max(), selectedCorner);
            return List.of(
                    axisThrough(at, along, coord(at, along) - AXIS_FROM_CORNER, coord(at, along) + AXIS_FROM_CORNER),
                    axisThrough(at, sideways, coord(at, sideways) - AXIS_FROM_CORNER, coord(at, sideways) + AXIS_FROM_CORNER));
        }
        return List.of();
    }

    private static int axisOf(int[] d) {
        // The axis is the first non-zero component. An all-zero vector reads as axis 2.
        return d[0] != 0 ? 0 : d[1] != 0 ? 1 : 2;
    }

    private static double coord(Vec3 v, int axis) {
        return axis == 0 ? v.x : axis == 1 ? v.y : v.z;
    }

    private static WheelAxis axisThrough(Vec3 at, int axis, double from, double to) {
        return new WheelAxis(withCoord(at, axis, from), withCoord(at, axis, to), axis);
    }

    private static Vec3 withCoord(Vec3 v, int axis, double value) {
        return axis == 0 ? new Vec3(value, v.y, v.z) : axis == 1 ? new Vec3(v.x, value, v.z) : new Vec3(v.x, v.y, value);
    }

    /** The box face the wheel moves right now, or {@code null} outside MOVE_SIDE. */
    public static MagicSelect.Face wheelSide() {
        if (wheelJob() != EditorWheel.Job.MOVE_SIDE) return null;
        RegionSelection r = EditorMode.selection().active();
        int side = aimedSide(r);
        int axis = side / 2;
        // These are the two axes spanning the face: x uses y and z, y uses x and z, z uses x and
        // y.
        int u = axis == 0 ? 1 : 0;
        int v = axis == 2 ? 1 : 2;
        boolean high = side % 2 == 1;
        int[] lo = lowCorner(r), hi = highCorner(r);
        // Block coordinates are inclusive, so the high face lies at hi + 1 and the face extent
        // ends at hi + 1. A box with x from 2 to 4 has its +x face at plane 5.
        return new MagicSelect.Face(axis, !high, high ? hi[axis] + 1 : lo[axis],
                lo[u], lo[v], hi[u] + 1, hi[v] + 1);
    }

    /** Rolls back the gesture in progress, or drops a pending corner or corner selection. Returns whether anything was cancelled. */
    public static boolean cancelGesture() {
        LoadedSchematic target = targetBlueprint();
        if (moveGrab != null) {
            // The origin goes back to where it was at grab, and the pivot goes back to its value
            // at grab.
            if (target != null) target.placement().setOrigin(moveGrab.ox(), moveGrab.oy(), moveGrab.oz());
            pivot = movePivot;
            moveGrab = null;
            return true;
        }
        if (rotateGrab != null) {
            if (target != null) {
                PlacementTransform.rotateAround(target, rotateGrab.startRotation(), rotateGrab.centreX2(),
                        rotateGrab.centreZ2());
            }
            rotateGrab = null;
            rotateSweep = 0;
            return true;
        }
        RegionSelection box = EditorMode.selection().active();
        if (dragging != null) {
            if (box != null && dragFrom != null) {
                box.setCornerA(dragFrom.lo());
                box.setCornerB(dragFrom.hi());
            }
            dragging = null;
            return true;
        }
        // Returning false here lets the key go on to do other things.
        if (pendingCorner == null && !nextIsNewRegion && selectedCorner < 0) return false;
        pendingCorner = null;
        addingNewRegion = false;
        nextIsNewRegion = false;
        selectedCorner = -1;
        return true;
    }

    /** Whether a keyboard key is bound to the slice up or down key. */
    public static boolean layerKeyOn(int key) {
        String name = Keys.KEYBOARD.getOrCreate(key).getName();
        for (KeyMapping k : new KeyMapping[] { BuildprintClient.sliceUpKey(), BuildprintClient.sliceDownKey() }) {
            if (k != null && !k.isUnbound() && k.saveString().equals(name)) return true;
        }
        return false;
    }

    /** Arrow and page keys nudge the target one block relative to the camera's facing. */
    public static boolean onNudgeKey(int key) {
        MoveNudge.Dir dir = key == Keys.KEY_UP ? MoveNudge.Dir.FORWARD
                : key == Keys.KEY_DOWN ? MoveNudge.Dir.BACK
                : key == Keys.KEY_LEFT ? MoveNudge.Dir.LEFT
                : key == Keys.KEY_RIGHT ? MoveNudge.Dir.RIGHT
                : key == Keys.KEY_PAGEUP && !layerKeyOn(key) ? MoveNudge.Dir.UP
                : key == Keys.KEY_PAGEDOWN && !layerKeyOn(key) ? MoveNudge.Dir.DOWN : null;
        // The key is consumed only by MOVE with no held move. Otherwise it passes on.
        if (dir == null || tool != EditorTool.MOVE || moveGrab != null) return false;
        GUIDE.did(ToolGuide.Did.MOVED);
        nudge(MoveNudge.facing(cameraYaw(), dir));
        return true;
    }

    private static void moveCorner(int[] d) {
        RegionSelection r = EditorMode.selection().active();
        int[] lo = lowCorner(r), hi = highCorner(r);
        MoveNudge.moveCorner(lo, hi, selectedCorner, d);
        setBox(r, lo, hi);
    }

    /** Moves the target by {@code d}, unless a move is held or the target is locked. */
    private static void nudge(int[] d) {
        Minecraft mc = Minecraft.getInstance();
        // Nudging is ignored during a held move, so the wheel and keys do not fight the drag.
        if (moveGrab != null || lockedTargetWarning(mc)) return;
        LoadedSchematic target = targetBlueprint();
        if (target == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        Placement p = target.placement();
        p.setOrigin(p.originX + d[0], p.originY + d[1], p.originZ + d[2]);
        target.showForPlacing();
    }

    /** Steps through the selectable (non-action) slots. */
    public static void stepTool(int delta) {
        List<ToolRegistry.Slot> tools = new ArrayList<>();
        for (ToolRegistry.Slot s : ToolRegistry.ordered()) {
            if (!s.isAction()) tools.add(s);
        }
        if (tools.isEmpty()) return;
        // When the active slot is not in the list, stepping starts from index 0.
        int cur = Math.max(0, tools.indexOf(activeSlot()));
        selectSlot(tools.get(Math.floorMod(cur + delta, tools.size())));
    }

    /** Draws the custom tool's gizmos and the registered overlays. */
    public static void renderAddedGizmos(GizmoDraw into, Vec3 cam) {
        EditorState s = state();
        com.brivezo.api.editor.GizmoDraw draw = new com.brivezo.api.editor.GizmoDraw(cam, into);
        ToolRegistry.Custom c = customSlot;
        if (c != null) ToolRegistry.safely(() -> c.tool().renderGizmos(draw.alwaysOnTop(true), s), c.id());
        ToolRegistry.drawOverlays(draw.alwaysOnTop(true), s);
    }

    private static boolean ctrlDown() {
        return InputCompat.shortcutDown();
    }

    /** On Mac, shows Ctrl/Strg as Cmd and Alt as Option. */
    public static String keyboard(String text) {
        if (!InputCompat.MAC) return text;
        // The word boundaries keep longer words containing Ctrl or Alt unchanged.
        return text.replaceAll("\\b(Ctrl|Strg)\\b", "Cmd")
                .replaceAll("\\bAlt\\b", "Option");
    }

    /** Whether the editor is positioning this blueprint with a tool that does not act on the selection. */
    public static boolean positioning(LoadedSchematic loaded) {
        return EditorMode.isActive() && tool != null && !tool.actsOnSelection() && loaded == targetBlueprint();
    }

    private static boolean altDown() {
        return InputCompat.isKeyDown(Keys.KEY_LALT) || InputCompat.isKeyDown(Keys.KEY_RALT);
    }

    /** First click records a corner; the second one makes the region. */
    private static void selectClick(Minecraft mc) {
        BlockPos hit = EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), PICK_REACH, true);

        SelectionSet set = EditorMode.selection();
        if (pendingCorner == null) {
            pendingCorner = hit;
            // The first region of an empty set is always a new one. A pending new-region request
            // is consumed by the first corner.
            addingNewRegion = nextIsNewRegion || set.isEmpty();
            nextIsNewRegion = false;
        } else {
            RegionSelection region = new RegionSelection(pendingCorner, hit);
            if (addingNewRegion) {
                set.add(region);
            } else {
                // Otherwise the new box replaces the active region.
                set.setActiveRegion(region);
            }
            pendingCorner = null;
            addingNewRegion = false;
            selectedCorner = -1;
            GUIDE.did(ToolGuide.Did.BOX_MADE);
        }
    }

    /** A wand click waiting for a running pick to finish. */
    private record MagicClick(BlockPos pos, MagicAction action, MagicPick.Mode mode) {
    }

    /** What a wand click does with the picked blocks. */
    private enum MagicAction {
        REPLACE, ADD, REMOVE
    }

    /** The wand mode the wheel selects. */
    private static MagicPick.Mode magicMode = MagicPick.Mode.SIMILAR;

    /** The aimed face the hover pick was made for; only SURFACE depends on it. */
    private static int hoverFace;

    /** Run the next hover pick without waiting for the aim to rest. */
    private static boolean hoverAtOnce;

    /** How close a changed block must be to the hover box to drop the hover pick. */
    private static final int HOVER_NEAR = 8;

    /** How close a changed block must be to the aimed block to drop the hover while no box exists yet. */
    private static final int HOVER_RUNNING_NEAR = 64;

    /** How long the aim must rest on a block before the hover pick runs. */
    private static final long HOVER_MS = 100;

    /** Counts block changes inside the active region. */
    private static volatile long boxChanges;

    public static final String MODE = "buildprint:editor";

    /** What the wand would take under the aim, or {@code null}. */
    public static Set<MagicSelect.Pos> magicHover() {
        return hoverPicked;
    }

    public static MagicSelect.Cells cells(Level level) {
        return captureCells(level);
    }

    public static long boxChanges() {
        return boxChanges;
    }

    /**
     * The box is returned only while a pick is shown.
     */
    public static int[] magicHoverBox() {
        return hoverPicked == null ? null : hoverBox;
    }

    /** The level's loaded blocks as wand cells; unloaded chunks and out-of-height cells read as {@code null}. */
    private static MagicSelect.Cells captureCells(Level level) {
        // The state cache is a concurrent map because the returned Cells is read by worker threads
        // during a pick. Each captureCells call builds its own cache and its own chunk memo.
        ConcurrentHashMap<BlockState, BlockStateRef> cache = new ConcurrentHashMap<>();
        boolean otherworld = level.dimension() != Level.OVERWORLD;
        return new MagicSelect.Cells() {
            private ChunkAccess chunk;
            // MAX_VALUE means no chunk has been remembered yet, so the first read always loads
            // one.
            private int chunkX = Integer.MAX_VALUE;
            private int chunkZ;
            private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

            @Override
            public BlockStateRef at(int x, int y, int z) {
                // Cells above or below the build height read as null, the same as unloaded ones.
                if (level.isOutsideBuildHeight(y)) return null;
                // The shift floors toward negative infinity, so x = -1 falls in chunk -1, not
                // chunk 0.
                int cx = x >> 4;
                int cz = z >> 4;
                if (cx != chunkX || cz != chunkZ) {
                    // An unloaded chunk reads as null rather than forcing a load.
                    if (!level.getChunkSource().hasChunk(cx, cz)) return null;
                    chunk = level.getChunk(cx, cz);
                    chunkX = cx;
                    chunkZ = cz;
                }
                // Each distinct BlockState is converted to a BlockStateRef once per capture and
                // reused after that.
                return cache.computeIfAbsent(chunk.getBlockState(at.set(x, y, z)), WorldBlockStateReader::toRef);
            }

            @Override
            public boolean otherworld() {
                return otherworld;
            }
        };
    }

    /**
     * Bumping hoverRun stops any pick still running from landing its result.
     */
    private static void forgetHover() {
        hoverPicked = null;
        hoverBox = null;
        hoverAt = null;
        hoverRun++;
    }

    /** Counts changes inside the active region, and drops the hover pick when a block near it changes. */
    public static void onBlockChanged(BlockPos pos) {
        RegionSelection box = EditorMode.isActive() ? EditorMode.selection().active() : null;
        // Changes are counted only inside the active region while the editor is on.
        if (box != null && box.keeps(pos.getX(), pos.getY(), pos.getZ())) boxChanges++;
        BlockPos at = hoverAt;
        if (at == null) return;
        int[] b = hoverBox;
        // With a hover box, a change within HOVER_NEAR of that box drops the pick. While no box
        // exists yet, a change within HOVER_RUNNING_NEAR of the aimed block drops it, which also
        // stops a running pick from landing.
        boolean near = b != null
                ? pos.getX() >= b[0] - HOVER_NEAR && pos.getX() <= b[1] + HOVER_NEAR
                && pos.getY() >= b[2] - HOVER_NEAR && pos.getY() <= b[3] + HOVER_NEAR
                && pos.getZ() >= b[4] - HOVER_NEAR && pos.getZ() <= b[5] + HOVER_NEAR
                : at.closerThan(pos, HOVER_RUNNING_NEAR);
        if (near) forgetHover();
    }

    /** A pick finished: runs the click queued meanwhile, if any. */
    private static void magicDone(Minecraft mc) {
        magicRunning = false;
        MagicClick click = queuedClick;
        queuedClick = null;
        // The replayed click may start a new pick, which sets magicRunning again.
        if (click != null) magicAt(mc, click.pos(), click.action(), click.mode());
    }

    /** Runs the wand's pick on a worker once the aim has rested on a block long enough. */
    private static void updateMagicHover(Minecraft mc) {
        // A new level makes the old hover and any queued click meaningless.
        if (mc.level != hoverLevel) {
            hoverLevel = mc.level;
            queuedClick = null;
            forgetHover();
        }
        BlockPos pos = EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), PICK_REACH, true);
        int face = computeHitFace(mc, pos);
        Set<MagicSelect.Pos> picked = hoverPicked;
        boolean bySide = magicMode == MagicPick.Mode.SURFACE;
        // Aiming inside the current pick keeps it (except SURFACE, which depends on the face).
        if (!bySide && picked != null && picked.contains(new MagicSelect.Pos(pos.getX(), pos.getY(), pos.getZ()))) return;
        long now = System.currentTimeMillis();
        // A new block, or a new face under SURFACE, restarts the rest timer and drops the old
        // preview. Nothing is picked on this frame.
        if (!pos.equals(hoverAt) || (bySide && face != hoverFace)) {
            hoverAt = pos;
            hoverFace = face;
            // hoverSince 0 makes the rest test pass on the next frame. This is how a wand mode
            // change re-picks without waiting HOVER_MS.
            hoverSince = hoverAtOnce ? 0 : now;
            hoverAtOnce = false;
            hoverPicked = null;
            hoverBox = null;
            return;
        }
        if (now - hoverSince < HOVER_MS || magicRunning) return;
        // Long.MAX_VALUE makes now - hoverSince negative, so the rest test fails until the aim
        // moves and resets hoverSince. That gives one pick per rest.
        hoverSince = Long.MAX_VALUE; // one pick per rest
        MagicSelect.Cells cells = captureCells(mc.level);
        MagicPick.Mode mode = magicMode;
        magicRunning = true;
        int run = hoverRun;
        // The pick runs on a worker against its own capture of the level, and the result is handed
        // back with mc.execute so every field is touched only on the client thread. The face is
        // passed as its axis (face / 2) and the sign of the entered side (face % 2 * 2 - 1): face
        // 0 gives axis 0 and -1, face 3 gives axis 1 and +1.
        CompletableFuture.supplyAsync(() -> MagicPick.pick(cells, pos.getX(), pos.getY(), pos.getZ(), mode, face / 2, face % 2 * 2 - 1))
                .whenComplete((found, failed) -> mc.execute(() -> {
                    // A finished pick lands only if nothing forgot the hover meanwhile (hoverRun
                    // unchanged) and the aim is still on the same block. A failed or empty pick
                    // leaves no hover.
                    if (failed == null && run == hoverRun && pos.equals(hoverAt) && !found.isEmpty()) {
                        hoverPicked = found;
                        hoverBox = MagicSelect.bounds(found);
                    }
                    // magicDone runs on every outcome, including failure, so magicRunning is
                    // always cleared and any queued click is replayed.
                    magicDone(mc);
                }));
    }

    /** @return the face (axis * 2 + side) of the block the crosshair ray enters through. */
    private static int computeHitFace(Minecraft mc, BlockPos pos) {
        EditorRaycaster.Ray ray = EditorRaycaster.crosshair(mc);
        Vec3 o = ray.origin(), d = ray.dir();
        double[] from = {o.x, o.y, o.z}, dir = {d.x, d.y, d.z};
        int[] lo = {pos.getX(), pos.getY(), pos.getZ()};
        int best = 0;
        double tMax = Double.NEGATIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            // An axis the ray runs parallel to is never crossed and cannot be the entry face. If
            // all three components were zero, face 0 would be returned.
            if (dir[axis] == 0) continue;
            // This is the slab test on the block's unit cube. For each axis, t is where the ray
            // crosses the face it approaches first: lo when moving toward +, lo + 1 when moving
            // toward -. The largest of these t is where the ray enters the cube. A ray heading +x
            // enters through face 0, and one heading -y enters through face 3.
            double t = (lo[axis] + (dir[axis] > 0 ? 0 : 1) - from[axis]) / dir[axis];
            if (t > tMax) { tMax = t; best = axis * 2 + (dir[axis] > 0 ? 0 : 1); }
        }
        return best;
    }

    /** Steps the wand mode (without wrapping) and re-runs the hover pick at once. */
    private static void stepMagicMode(int step) {
        MagicPick.Mode[] all = MagicPick.Mode.values();
        int next = magicMode.ordinal() + step;
        // The mode does not wrap at either end of the list.
        if (next < 0 || next >= all.length) return;
        magicMode = all[next];
        GUIDE.did(ToolGuide.Did.MAGIC_MODE);
        forgetHover();
        hoverAtOnce = true;
        overlay(Component.translatable(magicMode.key()));
    }

    /**
     * Applies the BUILD pick at {@code pos}. {@code add} folds it into the active
     * region instead of replacing it.
     */
    public static void magicAt(Minecraft mc, BlockPos pos, boolean add) {
        magicAt(mc, pos, add ? MagicAction.ADD : MagicAction.REPLACE, MagicPick.Mode.BUILD);
    }

    private static void magicAt(Minecraft mc, BlockPos pos, MagicAction action, MagicPick.Mode mode) {
        ClientLevel level = mc.level;
        if (level == null) return;
        // Reuse the hover's pick when the click lands on it.
        Set<MagicSelect.Pos> ready = hoverPicked;
        // The hover's pick is reused only for the current wand mode, and only if the click hits
        // the hovered block or, outside SURFACE, any block inside that pick.
        if (mode == magicMode && ready != null
                && (pos.equals(hoverAt) || (mode != MagicPick.Mode.SURFACE && ready.contains(new MagicSelect.Pos(pos.getX(), pos.getY(), pos.getZ()))))) {
            takeMagic(ready, action);
            return;
        }
        // Only one pick runs at a time. A click made meanwhile is queued, and a later click
        // replaces an earlier queued one.
        if (magicRunning) {
            queuedClick = new MagicClick(pos.immutable(), action, mode);
            return;
        }
        MagicSelect.Cells cells = captureCells(level);
        BlockStateRef clicked = cells.at(pos.getX(), pos.getY(), pos.getZ());
        // A click on air, on an unloaded cell or outside the build height picks nothing.
        if (clicked == null || clicked.isAir()) {
            BuildprintClient.VOICE.bar("buildprint.editor.magic.missed");
            return;
        }
        int face = computeHitFace(mc, pos);
        magicRunning = true;
        CompletableFuture.supplyAsync(() -> MagicPick.pick(cells, pos.getX(), pos.getY(), pos.getZ(), mode,
                        face / 2, face % 2 * 2 - 1))
                .whenComplete((picked, failed) -> mc.execute(() -> {
                    if (failed != null) {
                        Buildprint.LOGGER.error("Magic select failed", failed);
                    } else if (mc.level == level && picked.isEmpty()) {
                        BuildprintClient.VOICE.bar("buildprint.editor.magic.ground");
                    } else if (mc.level == level) {
                        takeMagic(picked, action);
                    }
                    magicDone(mc);
                }));
    }

    /** Applies a finished pick to the selection: replaces, adds to, or removes from the active region. */
    private static void takeMagic(Set<MagicSelect.Pos> picked, MagicAction action) {
        SelectionSet set = EditorMode.selection();
        RegionSelection active = set.active();
        boolean exact = active != null && active.only() != null;
        pendingCorner = null;
        addingNewRegion = false;
        selectedCorner = -1;
        // forgetHover bumps hoverRun, so a hover pick still running will not land after the
        // selection changed.
        forgetHover();
        GUIDE.did(action == MagicAction.REMOVE ? ToolGuide.Did.MAGIC_OUT : ToolGuide.Did.MAGIC_TAKEN);
        if (action == MagicAction.REMOVE) {
            // Blocks can be taken out only of a block-exact region (one with only()). Removing
            // from a plain box does nothing.
            if (!exact) {
                // Only a block-exact region can have blocks taken out of it.
                BuildprintClient.VOICE.bar("buildprint.editor.magic.nothing");
                return;
            }
            Set<MagicSelect.Pos> kept = new HashSet<>(active.only());
            kept.removeAll(picked);
            // Taking out every block removes the region itself.
            if (kept.isEmpty()) {
                set.removeActive();
                return;
            }
            set.setActiveRegion(MagicSelect.region(kept));
            BuildprintClient.VOICE.bar("buildprint.editor.magic.done", kept.size());
            return;
        }
        Set<MagicSelect.Pos> taken = picked;
        // A pending new-region request applies only to ADD. It is consumed by any non-REMOVE wand
        // click.
        boolean another = nextIsNewRegion && action == MagicAction.ADD;
        nextIsNewRegion = false;
        // ADD merges into the active region only when that region is block-exact. Otherwise the
        // pick replaces it.
        if (action == MagicAction.ADD && exact && !another) {
            taken = new HashSet<>(active.only());
            taken.addAll(picked);
        }
        RegionSelection region = MagicSelect.region(taken);
        // The first region of an empty set is always added, never set as active.
        if (set.isEmpty() || another) set.add(region); else set.setActiveRegion(region);
        // Counts of 400000 or more are reported with the capped message.
        BuildprintClient.VOICE.bar(taken.size() >= 400000
                ? "buildprint.editor.magic.capped" : "buildprint.editor.magic.done", taken.size());
    }

    /** Ctrl+Z / Ctrl+Shift+Z over the selection history. Returns whether the key was handled. */
    public static boolean onUndoKey() {
        if (!ctrlDown()) return false;
        boolean redo = InputCompat.isKeyDown(Keys.KEY_LSHIFT) || InputCompat.isKeyDown(Keys.KEY_RSHIFT);
        SelectionSet set = EditorMode.selection();
        boolean done = redo ? EditorMode.history().redo(set) : EditorMode.history().undo(set);
        // Only an undo or redo that did something drops pending corners. With Ctrl held, the key
        // is always reported as handled.
        if (done) {
            // Half-made gestures were anchored to the state that is now gone.
            pendingCorner = null;
            addingNewRegion = false;
            selectedCorner = -1;
        }
        BuildprintClient.VOICE.bar(!done ? "buildprint.editor.selection.nothing"
                : redo ? "buildprint.editor.selection.redone" : "buildprint.editor.selection.undone");
        return true;
    }

    // --- Snapping ------------------------------------------------------------
    // Off under ALT or when disabled in the config.

    /** The highest motion-blocking, non-leaf block under a column, or {@link Integer#MIN_VALUE} where the chunk isn't loaded. */
    private static EditorSnap.Ground ground(Level level) {
        // The heightmap gives the first free y above the column's top blocking block, so -1 is the
        // top block itself. An unloaded chunk reads as MIN_VALUE.
        return (x, z) -> level.getChunkSource().hasChunk(x >> 4, z >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1
                : Integer.MIN_VALUE;
    }

    private static boolean snapping() {
        return ConfigManager.get().editorSnap && !altDown();
    }

    /** The ground a blueprint's footprint rests on. */
    private static int restUnder(Minecraft mc, LoadedSchematic l) {
        DiffScanner.WorldBounds wb = DiffScanner.worldBounds(l);
        return EditorSnap.rest(ground(mc.level), wb.minX(), wb.maxX(), wb.minZ(), wb.maxZ());
    }

    /** Snaps the held move's height to the ground. */
    private static void snapMove(Minecraft mc, LoadedSchematic target) {
        if (moveGrab == null || !snapping()) return;
        Handle h = moveGrab.handle();
        int rest = restUnder(mc, target);
        int bottom = DiffScanner.worldBounds(target).minY();
        // Pulling the vertical arrow uses EditorSnap.down. Horizontal arrows and the horizontal
        // plane use EditorSnap.across with the ground state chosen at grab. Other grips keep their
        // height.
        boolean upright = h.kind() == Handle.Kind.AXIS && h.axis() == 1;
        boolean across = h.kind() == Handle.Kind.AXIS
                || (h.kind() == Handle.Kind.PLANE && h.normalAxis() == 1);
        int y = upright ? EditorSnap.down(bottom, rest)
                : across ? EditorSnap.across(bottom, rest, moveOnGround) : bottom;
        Placement p = target.placement();
        // Only the origin's y changes, by the gap between the snapped bottom and the current
        // bottom.
        if (y != bottom) p.setOrigin(p.originX, p.originY + (y - bottom), p.originZ);
    }

    /**
     * Snap for a dragged selection: each face that moved settles on the built edge
     * it reaches, and a lowered bottom settles on the ground.
     */
    private static BoxDrag.Box snapBox(Minecraft mc, RegionSelection was, BoxDrag.Box box) {
        if (!snapping()) return box;
        MagicSelect.Cells cells = captureCells(mc.level);
        // Natural blocks do not count as built.
        EditorSnap.Built built = (x, y, z) -> {
            BlockStateRef b = cells.at(x, y, z);
            return b != null && !b.isAir() && !MagicSelect.natural(cells, b);
        };
        int[] lo = {box.lo().getX(), box.lo().getY(), box.lo().getZ()};
        int[] hi = {box.hi().getX(), box.hi().getY(), box.hi().getZ()};
        int[] oldLo = {was.min().getX(), was.min().getY(), was.min().getZ()};
        int[] oldHi = {was.max().getX(), was.max().getY(), was.max().getZ()};
        // The raw copies keep every axis's face span at the dragged size, even after an earlier
        // axis has already snapped lo or hi.
        int[] rawLo = lo.clone(), rawHi = hi.clone();
        for (int axis = 0; axis < 3; axis++) {
            int u = axis == 0 ? 1 : 0, v = axis == 2 ? 1 : 2;
            // The face area uses the unsnapped extents. Faces above MAX_SNAP_AREA are not snapped;
            // for example 201 by 201 = 40401 cells is skipped.
            int area = (rawHi[u] - rawLo[u] + 1) * (rawHi[v] - rawLo[v] + 1);
            if (area > MAX_SNAP_AREA) continue;
            int[] from = {rawLo[u], rawLo[v]}, to = {rawHi[u], rawHi[v]};
            // Only a face that actually moved in this drag snaps, so the faces left untouched stay
            // exactly where they were.
            if (lo[axis] != oldLo[axis]) lo[axis] = EditorSnap.edge(built, axis, false, lo[axis], from, to);
            if (hi[axis] != oldHi[axis]) hi[axis] = EditorSnap.edge(built, axis, true, hi[axis], from, to);
        }
        // A bottom that moved also settles on the ground under the box's whole footprint, after
        // edge snapping.
        if (lo[1] != oldLo[1]) lo[1] = EditorSnap.down(lo[1],
                EditorSnap.rest(ground(mc.level), rawLo[0], rawHi[0], rawLo[2], rawHi[2]));
        // Snapping can push lo past hi on an axis, so the corners are re-sorted into min and max.
        return new BoxDrag.Box(new BlockPos(Math.min(lo[0], hi[0]), Math.min(lo[1], hi[1]), Math.min(lo[2], hi[2])),
                new BlockPos(Math.max(lo[0], hi[0]), Math.max(lo[1], hi[1]), Math.max(lo[2], hi[2])));
    }

    /** A corner grip selects the corner; any other grip starts a drag. */
    private static void resizePress(Minecraft mc) {
        if (hovered == null) return;
        if (hovered.kind() == Handle.Kind.CORNER) {
            selectedCorner = hovered.cornerMask();
            GUIDE.did(ToolGuide.Did.CORNER_PICKED);
        } else {
            dragging = hovered;
            RegionSelection box = EditorMode.selection().active();
            // The box at the start of the drag is kept so cancelGesture can restore it.
            dragFrom = box != null ? new BoxDrag.Box(box.min(), box.max()) : null;
        }
    }

    /** The centre of a blueprint's world bounds. */
    public static Vec3 gizmoAnchor(LoadedSchematic l) {
        DiffScanner.WorldBounds b = DiffScanner.worldBounds(l);
        // The centre is the middle of the outer faces: x from 0 to 3 gives 2.0.
        return new Vec3((b.minX() + b.maxX() + 1) / 2.0, (b.minY() + b.maxY() + 1) / 2.0, (b.minZ() + b.maxZ() + 1) / 2.0);
    }

    /** Moves the target's origin to the freecam's (or the player's) block position. */
    private static void bringToViewer(Minecraft mc) {
        LoadedSchematic target = targetBlueprint();
        if (target == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        if (lockedTargetWarning(mc)) return;
        // Without a freecam or a player, the build goes to the origin.
        Vec3 at = EditorMode.freecam() != null ? EditorMode.freecam().position() : (mc.player != null ? mc.player.position() : Vec3.ZERO);
        BlockPos p = BlockPos.containing(at);
        target.placement().setOrigin(p.getX(), p.getY(), p.getZ());
        target.showForPlacing();
        overlay(Component.translatable("buildprint.editor.placed", target.displayName()));
        GUIDE.did(ToolGuide.Did.BROUGHT);
    }

    /** Drops the target at the crosshair block. */
    private static void placeAtCrosshair(Minecraft mc) {
        LoadedSchematic l = targetBlueprint();
        if (l == null) {
            overlay(Component.translatable("buildprint.editor.no_blueprint"));
            return;
        }
        BlockPos hit = EditorRaycaster.pickBlock(mc, EditorRaycaster.crosshair(mc), PICK_REACH);
        l.placement().setOrigin(hit.getX(), hit.getY(), hit.getZ());
        l.showForPlacing();
        setTargetBlueprint(l);
        overlay(Component.translatable("buildprint.editor.placed", l.displayName()));
        GUIDE.did(ToolGuide.Did.DROPPED);
    }

    /** Opens the marketplace; a blueprint placed from it lands at the crosshair. */
    public static void openMarketplace() {
        Screens.open(BuildprintScreen.marketplace(null, EditorController::placedFromMarketplace));
    }

    /** A blueprint arrived from the marketplace - drop it at the crosshair and switch to MOVE. */
    private static void placedFromMarketplace(LoadedSchematic l) {
        Minecraft mc = Minecraft.getInstance();
        if (!EditorMode.isActive() || mc.level == null) return;
        setTargetBlueprint(l);
        // The blueprint is made the target first, because placeAtCrosshair places the target.
        placeAtCrosshair(mc);
        setTool(EditorTool.MOVE);
    }

    /** Opens the paste dialog for the target unless pasting is refused. */
    private static void paste(Minecraft mc) {
        LoadedSchematic target = pickTarget(mc);
        if (target == null) return;
        Component refusal = PasteService.refusal(mc, target);
        if (refusal != null) { overlay(refusal); return; }
        GUIDE.did(ToolGuide.Did.PASTE_OPENED);
        Screens.open(new PasteScreen(null, target));
    }

    /** Whether the paste tool was offered on the last update. */
    private static volatile boolean pasteOffered;

    /** Whether the paste tool was offered on the last update. */
    public static boolean pasteOffered() {
        return pasteOffered;
    }

    /** Recomputes whether the paste tool is offered and returns it. */
    public static boolean pasteOfferedNow(Minecraft mc) {
        updatePaste(mc);
        return pasteOffered;
    }

    private static void updatePaste(Minecraft mc) {
        pasteOffered = PasteService.offered(mc);
        // When pasting is no longer offered, a PASTE tool in hand falls back to SELECT.
        if (!pasteOffered && tool == EditorTool.PASTE) setTool(EditorTool.SELECT);
    }

    /** Opens the save dialog for the current selection (hint when empty). */
    private static void save(Minecraft mc) {
        SelectionSet set = EditorMode.selection();
        if (set.isEmpty()) {
            overlay(Component.translatable("buildprint.editor.empty"));
            return;
        }
        // Refused saves stop here, before the guide records the step.
        if (PolicyRules.refuse(PolicyFeature.CREATE_SCHEMATICS)) return;
        GUIDE.did(ToolGuide.Did.SAVE_OPENED);
        Screens.open(new EditorSaveScreen(set));
    }

    /** Tools that change a blueprint's orientation. */
    private static boolean turnsThings(EditorTool t) {
        return t == EditorTool.ROTATE || t == EditorTool.AUTO_ALIGN;
    }

    /**
     * Tells the player the blueprint's orientation is fixed, naming its owner, and
     * returns whether it is.
     */
    private static boolean fixedTargetWarning(Minecraft mc, LoadedSchematic target) {
        if (target == null || !target.placement().isOrientationFixed()) return false;
        overlay(Component.translatable("buildprint.editor.orientation_fixed",
                target.displayName(), BuildprintBlueprints.ownerName(target.owner())));
        return true;
    }

    /** Tools gated by {@link #lockedTargetWarning}. */
    private static boolean movesThings(EditorTool t) {
        return t == EditorTool.MOVE || t == EditorTool.ROTATE || t == EditorTool.PLACE
                || t == EditorTool.RESIZE || t == EditorTool.AUTO_ALIGN;
    }

    /** Tells the player the target is locked and returns whether it is. */
    private static boolean lockedTargetWarning(Minecraft mc) {
        LoadedSchematic target = targetBlueprint();
        if (target == null || !target.placement().isLocked()) return false;
        overlay(Component.translatable("buildprint.sync.locked"));
        return true;
    }

    /** An action-bar message, while a player exists. */
    private static void overlay(Component msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) BuildprintClient.VOICE.bar(msg);
    }

    // --- Enter / exit ------------------------------------------------------

    /** Toggles the editor from the key. */
    private static void toggle(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        QuickActionsClash.pressed();
        if (EditorMode.isActive()) {
            exit(mc);
        } else {
            enter(mc);
        }
    }

    /**
     * Opens the editor.
     *
     * @return whether the editor opened
     */
    public static boolean open(Minecraft mc) {
        if (EditorMode.isActive() || mc.player == null || mc.level == null) return false;
        if (AxiomEditor.active()) {
            overlay(Component.translatable("buildprint.editor.axiom"));
            return false;
        }
        enter(mc);
        return true;
    }

    /**
     * Closes the editor, along with any editor screen on display.
     *
     * @return whether there was an editor to close
     */
    public static boolean close(Minecraft mc) {
        if (!EditorMode.isActive()) return false;
        // Only an editor screen is closed along with the editor.
        if (EditorScreens.contains(Screens.current())) Screens.open(null);
        exit(mc);
        return true;
    }

    /** Closes the editor on respawn; outside death, says it was left on a dimension change. */
    public static void onRespawn(Minecraft mc, boolean afterDeath) {
        // Close first, then give the message only if an editor was actually open.
        if (close(mc) && !afterDeath) overlay(Component.translatable("buildprint.editor.left.dimension"));
    }

    /** Lets the player choose a camera, then starts the editor. */
    private static void enter(Minecraft mc) {
        if (AxiomEditor.active()) {
            overlay(Component.translatable("buildprint.editor.axiom"));
            return;
        }
        CameraChoice.choose(mc, Screens::open, view -> {
            // The camera choice may come later through a screen, so the editor, player and level
            // are checked again before starting.
            if (!EditorMode.isActive() && mc.player != null && mc.level != null) start(mc, view);
        });
    }

    private static void start(Minecraft mc, CameraChoice.View view) {
        Modes.enter(MODE);
        if (view == CameraChoice.View.FREE) {
            startFreecam(mc);
        } else if (CameraChoice.forbidden()) {
            overlay(Component.translatable("buildprint.editor.camera.forbidden"));
        }
        EditorMode.setActive(true);
        updatePaste(mc);
        // Starting with a target puts MOVE in hand, otherwise SELECT.
        tool = targetBlueprint() != null ? EditorTool.MOVE : EditorTool.SELECT;
        customSlot = null;
        Buildprint.LOGGER.info("BuildPrint editor: entered");
        ToolRegistry.fire(EditorListener::onEnter);
    }

    private static void startFreecam(Minecraft mc) {
        FreecamController cam = new FreecamController();
        // The hurt watch is reset before the freecam starts, so earlier health is not taken as
        // damage.
        HURT.reset();
        cam.begin(mc);
        cam.setSpeedMultiplier(ConfigManager.get().editorCameraSpeed);
        EditorMode.setFreecam(cam);
        FREEZE.freeze(mc);
    }

    /** Ends the freecam, saving its speed when it changed. */
    private static void stopFreecam(Minecraft mc) {
        // The player is released before the camera ends.
        FREEZE.release(mc);
        FreecamController camera = EditorMode.freecam();
        if (camera != null) {
            camera.end(mc);
            BuildprintConfig cfg = ConfigManager.get();
            // The config is written only when the speed actually changed.
            if (cfg.editorCameraSpeed != camera.speedMultiplier()) {
                cfg.editorCameraSpeed = camera.speedMultiplier();
                ConfigManager.save();
            }
        }
        EditorMode.setFreecam(null);
    }

    /** Switches between the free and the walking camera. */
    public static void switchCamera(Minecraft mc) {
        if (!EditorMode.isActive()) return;
        if (EditorMode.freecam() != null) {
            stopFreecam(mc);
            CameraChoice.remember(mc, CameraChoice.View.WALK);
            overlay(Component.translatable("buildprint.editor.camera.walk"));
            return;
        }
        if (CameraChoice.forbidden()) {
            overlay(Component.translatable("buildprint.editor.camera.forbidden"));
            return;
        }
        startFreecam(mc);
        CameraChoice.remember(mc, CameraChoice.View.FREE);
        overlay(Component.translatable("buildprint.editor.camera.free"));
    }

    private static void exit(Minecraft mc) {
        // The custom tool is told it is deselected while the editor is still on. Listeners hear
        // about the exit before the mode is left.
        leaveCustom();
        tool = EditorTool.SELECT;
        EditorMode.setActive(false);
        dragging = null;
        hovered = null;
        pendingCorner = null;
        selectedCorner = -1;
        moveGrab = null;
        rotateGrab = null;
        targetBlueprintId = -1;
        stopFreecam(mc);
        ToolRegistry.fire(EditorListener::onExit);
        Modes.leave(MODE);
    }
}
