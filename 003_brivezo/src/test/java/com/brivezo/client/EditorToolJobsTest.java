/*
 * Drives the editor's tools through EditorController the way mouse clicks, scrolling and held keys
 * would, with the editor opened and closed by chat commands around each test. Before each test the
 * player stands at (0.5, 70, 0.5) looking along +x, the camera is set to the same view, and all
 * builds and selections are cleared. After each test the editor is closed, the screen, builds and
 * align job are cleared, and the camera and player are put back. Tests read results from the
 * selection set, the placement, the open screen's class name, or the text one rendered frame
 * draws. They cover box and wand selection, place, align, save, paste, undo, the guide, the region
 * panel, plugin tools and the resize corner.
 */
package com.brivezo.client;

import static com.brivezo.client.BuildprintClientJobsTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.api.editor.BuildprintEditor;
import com.brivezo.api.editor.BuildprintTool;
import com.brivezo.api.editor.EditorClick;
import com.brivezo.api.editor.EditorListener;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorRaycaster;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.SelectionSet;
import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.compat.Keys;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor's tools as the mouse and keys drive them, with the editor opened by command in the started game. */
class EditorToolJobsTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Read once when the class is initialised, before start() runs here; close returns the camera
     * to this position.
     */
    static final Vec3 CAMERA = WorldRender.camera().position();
    static SelectionSet sel() {
        return EditorMode.selection();
    }

    @BeforeAll
    static void start() {
        BuildprintClientJobsTest.start();
    }

    /**
     * The player's position before each test, restored in close.
     */
    Vec3 stood;

    @BeforeEach
    void open() {
        stood = MC.player.position();
        // Standing at the world's middle, looking along +x.
        MC.player.setPos(0.5, 70, 0.5);
        MC.player.setYRot(-90f);
        MC.player.setXRot(0f);
        // The eye sits 1.62 above the feet at y 70, matching the player's eye height.
        WorldRender.camera().set(new Vec3(0.5, 71.62, 0.5), 0f, -90f);
        SchematicManager.clear();
        type("/buildprint select clear");
        type("/buildprint editor open");
        assertTrue(EditorMode.isActive());
    }

    @AfterEach
    void close() {
        type("/buildprint editor close");
        type("/buildprint select clear");
        Screens.open(null);
        SchematicManager.clear();
        AutoAlignService.cancel();
        WorldRender.camera().set(CAMERA, 0f, 0f);
        MC.player.setPos(stood.x, stood.y, stood.z);
    }

    /**
     * Both press and release go to the controller as button 0; in the plugin test the tool
     * therefore hears "click 0" twice for one left().
     */
    static void left() {
        EditorController.onMouseButton(Keys.MOUSE_BUTTON_LEFT, 0, Keys.PRESS);
        EditorController.onMouseButton(Keys.MOUSE_BUTTON_LEFT, 0, Keys.RELEASE);
        Main.tick(1);
    }

    /**
     * Only a press is sent, with no release, then one tick.
     */
    static void right() {
        EditorController.onMouseButton(Keys.MOUSE_BUTTON_RIGHT, 0, Keys.PRESS);
        Main.tick(1);
    }

    static List<String> frame() {
        Host.takeDrawn();
        for (Host.Game g : Host.GAMES) g.frame();
        for (Runnable r : Host.FRAME) r.run();
        return Host.takeDrawn();
    }

    /**
     * The block containing the point t times the ray's direction from its origin; aimed(5) is the
     * block five steps ahead of the crosshair.
     */
    static BlockPos aimed(double t) {
        var ray = EditorRaycaster.crosshair(MC);
        return BlockPos.containing(ray.origin().add(ray.dir().scale(t)));
    }

    static LoadedSchematic target() {
        // An empty 3×3×3 blueprint at (40, 63, 40), made the editor's target for the place, align
        // and paste tools.
        LoadedSchematic l = SchematicManager.add("b", new Schematic(3, 3, 3), new Placement(40, 63, 40));
        EditorController.setTargetBlueprint(l);
        return l;
    }

    static String screen() {
        // Null when no screen is open, otherwise the screen's simple class name, such as
        // "PasteScreen".
        return Screens.current() == null ? null : Screens.current().getClass().getSimpleName();
    }

    @Test
    void BB_J51_selectToolMakesABoxAndRightClickRemovesIt() {
        EditorController.setTool(EditorTool.SELECT);
        left();
        assertTrue(sel().isEmpty(), "one corner only");
        // The second click closes the box begun by the first, giving exactly one region.
        left();
        assertEquals(1, sel().size());
        right();
        assertTrue(sel().isEmpty());
    }

    @Test
    void BB_J52_wandPicksTheAimedBlocks() throws Exception {
        BlockPos a = aimed(5), b = a.above();
        MC.level.setBlock(a, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        MC.level.setBlock(b, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        try {
            EditorController.setTool(EditorTool.MAGIC);
            left();
            // The selection may fill only after later ticks, so this polls up to 150 times with 20
            // ms sleeps, about three seconds.
            for (int i = 0; i < 150 && sel().isEmpty(); i++) {
                Thread.sleep(20);
                Main.tick(1);
            }
            assertEquals(1, sel().size());
            // The wand's region must keep both planks, the aimed block and the one above it.
            assertTrue(sel().active().keeps(a.getX(), a.getY(), a.getZ()) && sel().active().keeps(b.getX(), b.getY(), b.getZ()));
        } finally {
            MC.level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
            MC.level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void BB_J55_placeToolDropsAtTheCrosshairAndBringsToTheViewer() {
        LoadedSchematic l = target();
        EditorController.setTool(EditorTool.PLACE);
        // Picked before the click with the same crosshair and PICK_REACH, so it is the block the
        // place tool should drop the origin on.
        BlockPos at = EditorRaycaster.pickBlock(MC, EditorRaycaster.crosshair(MC), EditorController.PICK_REACH);
        left();
        assertEquals(at, new BlockPos(l.placement().originX, l.placement().originY, l.placement().originZ));
        right();
        // The freecam's position when one is active, otherwise the player's; right-click should
        // move the origin to the block holding it.
        var viewer = EditorMode.freecam() != null ? EditorMode.freecam().position() : MC.player.position();
        assertEquals(BlockPos.containing(viewer), new BlockPos(l.placement().originX, l.placement().originY, l.placement().originZ));
    }

    @Test
    void BB_J56_alignToolStartsAndRightClickStops() {
        LoadedSchematic l = target();
        EditorController.setTool(EditorTool.AUTO_ALIGN);
        left();
        // Left-click starts an align job keyed by the blueprint's id, and right-click ends it.
        assertNotNull(AutoAlignService.activeFor(l.id()));
        right();
        assertNull(AutoAlignService.activeFor(l.id()));
    }

    @Test
    void BB_J57_saveToolOpensTheSaveScreenForARegion() {
        EditorController.setTool(EditorTool.SAVE);
        left();
        assertNull(screen(), "nothing selected");
        // One region now exists, so the same click opens the save screen.
        type("/buildprint select new 0 64 0");
        left();
        assertEquals("EditorSaveScreen", screen());
    }

    @Test
    void BB_J58_pasteToolOpensThePasteScreenInCreative() {
        target().setVisible(true);
        // Creative building plus a visible target make paste offered; after instabuild is reset,
        // the last assert expects it withdrawn.
        MC.player.getAbilities().instabuild = true;
        try {
            assertTrue(EditorController.pasteOfferedNow(MC));
            EditorController.setTool(EditorTool.PASTE);
            left();
            assertEquals("PasteScreen", screen());
        } finally {
            MC.player.getAbilities().instabuild = false;
        }
        assertTrue(!EditorController.pasteOfferedNow(MC));
    }

    @Test
    void BB_J59_marketplaceActionOpensTheMarketplacePane() {
        EditorController.openMarketplace();
        assertEquals("BuildprintScreen", screen());
    }

    @Test
    void BB_J61_ctrlZUndoesTheLastRegionAndShiftRedoes() throws Exception {
        // The history takes the selection each frame; a state held 400 ms is a step.
        frame();
        // 450 ms is longer than the 400 ms hold, so the empty selection becomes a history step
        // that undo can return to.
        Thread.sleep(450);
        frame();
        type("/buildprint select new 0 64 0");
        assertEquals(1, sel().size());
        InputConstants.HELD.add(Keys.KEY_LCONTROL);
        try {
            // Returns true with Ctrl held, and undo takes the selection back to that empty step.
            assertTrue(EditorController.onUndoKey());
            assertTrue(sel().isEmpty());
            InputConstants.HELD.add(Keys.KEY_LSHIFT);
            // Shift held with Ctrl makes the same key redo, bringing the region back.
            EditorController.onUndoKey();
            assertEquals(1, sel().size());
        } finally {
            InputConstants.HELD.remove(Keys.KEY_LCONTROL);
            InputConstants.HELD.remove(Keys.KEY_LSHIFT);
        }
        assertTrue(!EditorController.onUndoKey(), "no Ctrl, no undo");
    }

    @Test
    void BB_J63_guideShowsTheNextStepAndEnterSkipsIt() throws Exception {
        // The guide flag is saved and restored; the done list is cleared so the guide starts at
        // its "first" step.
        boolean was = ConfigManager.get().editorGuide;
        ConfigManager.get().editorGuide = true;
        ConfigManager.get().editorGuideDone.clear();
        try {
            EditorController.setTool(EditorTool.SELECT);
            EditorController.guide();
            Thread.sleep(450);
            assertEquals("first", EditorController.guide().step().key());
            // Two clicks make a box, which records BOX_MADE and moves the guide to its "side"
            // step.
            left();
            left();
            assertTrue(ConfigManager.get().editorGuideDone.contains("BOX_MADE"));
            assertEquals("side", EditorController.guide().step().key());
            // The skip key is taken, and afterwards guide() returns null.
            assertTrue(EditorController.onGuideSkipKey());
            assertNull(EditorController.guide());
        } finally {
            ConfigManager.get().editorGuide = was;
        }
    }

    @Test
    void BB_J64_panelListsTheRegions() {
        type("/buildprint select new 0 64 0");
        List<String> drawn = frame();
        // A one-block region is listed as "Region 1 1×1×1" next to the Select label.
        assertTrue(drawn.contains("Region 1 1×1×1") && drawn.contains("Select"), drawn.toString());
    }

    @Test
    void BB_J67_pluginToolsAndListenersJoinTheEditor() {
        List<String> heard = new ArrayList<>();
        BuildprintEditor.registerTool(BuildprintEditor.MAKE, new BuildprintTool() {
            public String id() { return "bbtest:stamp"; }
            public Component name() { return Component.literal("Stamp"); }
            public Component leftHint() { return Component.literal("stamp"); }
            // Returning true marks the click as handled by this tool.
            public boolean onMouseButton(EditorClick click) { heard.add("click " + click.button()); return true; }
        });
        BuildprintEditor.addListener(new EditorListener() {
            public void onExit() { heard.add("exit"); }
            public void onToolChanged(String previous, String active) { heard.add("tool " + active); }
        });
        assertTrue(BuildprintEditor.selectTool("bbtest:stamp"));
        left();
        type("/buildprint editor close");
        // Expected order: the tool change, one click each for the press and release of left(),
        // then exit from closing; subList allows later entries.
        assertEquals(List.of("tool bbtest:stamp", "click 0", "click 0", "exit"), heard.subList(0, 4));
    }

    @Test
    void BB_J53_BB_J68_resizeCornerIsHoveredPickedAndWheeledAlongTheLook() {
        // The crosshair runs along +x through the box's low corner (5, 72, 1).
        WorldRender.camera().set(new Vec3(0.5, 72, 1), 0f, -90f);
        // With pos2 the box spans (5, 72, 1) to (7, 74, 3), so the crosshair meets corner mask 0.
        type("/buildprint select new 5 72 1");
        type("/buildprint select pos2 7 74 3");
        EditorController.setTool(EditorTool.RESIZE);
        frame();
        assertEquals(com.telrario.common.gizmo.Handle.Kind.CORNER, EditorController.hoveredHandle().kind());
        assertEquals(0, EditorController.hoveredHandle().cornerMask());
        left();
        assertEquals(0, EditorController.selectedCorner());
        // Wheeling moves the picked low corner along the look, which is +x, so only x should leave
        // 5 while y stays 72 and z stays 1.
        EditorController.onScroll(0, -1);
        BlockPos lo = sel().active().min();
        assertTrue(lo.getX() != 5 && lo.getY() == 72 && lo.getZ() == 1, lo.toString());
    }
}
