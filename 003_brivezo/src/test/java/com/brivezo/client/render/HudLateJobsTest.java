/*
 * Checks the build HUD by drawing whole frames of the started game, for a player in front of a
 * two-cell build at 400,64,400. Stone is wanted there on a block set to dirt, with stone bricks
 * above. Before each test, build loads a fresh build and places the dirt; afterwards, unload
 * removes both and puts the camera back. lookFrom places the player and camera and returns what
 * one frame draws, and cycleTo presses the HUD key through the panel's modes. The tests cover the
 * wrong-block card and Jade's tooltip, the panel's hidden mode, the focus-held key, and the slice
 * that climbs once a level is built.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.client.compat.jade.BuildprintJadePlugin;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.hud.HudMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import snownee.jade.api.IWailaClientRegistration;

/** The HUD of the started game, drawn by its frame, for a player looking along +z at a post: stone wanted on dirt, stone bricks above. */
class HudLateJobsTest {
    /**
     * The build's origin: the lower cell, which wants stone, is here, and the stone-bricks cell is
     * at y 65.
     */
    static final BlockPos AT = new BlockPos(400, 64, 400);
    Minecraft mc;
    /**
     * The build loaded for the current test, removed again in unload.
     */
    LoadedSchematic cell;
    /**
     * The camera position before the test, so that unload can set it back.
     */
    Vec3 camera;

    @BeforeEach
    void build() throws Exception {
        BuildprintStartTest.started();
        mc = Minecraft.getInstance();
        for (int i = 0; i < 200; i++) mc.gui.tick();   // earlier tests' chat lines fade, so their box no longer fills the HUD's corners
        Schematic s = new Schematic(1, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
        cell = SchematicManager.add("Cell", s, new Placement(AT.getX(), AT.getY(), AT.getZ()));
        // Dirt where stone is wanted makes the lower cell a wrong block; the change is then
        // reported to DiffService directly.
        mc.level.setBlock(AT, Blocks.DIRT.defaultBlockState(), 3);
        DiffService.onBlockChanged(mc.level, AT);
        camera = WorldRender.camera().position();
    }

    @AfterEach
    void unload() {
        SchematicManager.remove(cell.id());
        mc.level.setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        WorldRender.camera().set(camera, 0f, 0f);
    }

    /** Stands {@code back} blocks before the cell, looking at its middle; then draws a frame. */
    List<String> lookFrom(double back) {
        // The player stands back blocks toward -z from the centre of the cell's column, at the
        // cell's floor height, facing +z with yaw 0.
        mc.player.setPos(400.5, 64, 400.5 - back);
        mc.player.setYRot(0f);
        // The pitch atan2(1.12, back) in degrees tilts the view down toward the cell; at back 3 it
        // is about 20.5 degrees, at back 9 about 7.1 degrees.
        mc.player.setXRot((float) Math.toDegrees(Math.atan2(1.12, back)));
        // The render camera is set apart from the player, to the eye position with the same pitch
        // and zero yaw.
        WorldRender.camera().set(mc.player.getEyePosition(), mc.player.getXRot(), 0f);
        // Discards whatever was drawn before, so the list returned holds only this frame's output.
        Host.takeDrawn();
        // Each game draws its frame, then every frame hook runs; both add to the drawn list that
        // is taken next.
        for (Host.Game g : Host.GAMES) g.frame();
        for (Runnable r : Host.FRAME) r.run();
        return Host.takeDrawn();
    }

    @Test
    void BA_J70_theCardShowsForTheAimedWrongBlockInReachAndHidesJade() {
        IWailaClientRegistration jade = new IWailaClientRegistration();
        new BuildprintJadePlugin().registerClient(jade);
        List<String> near = lookFrom(3);
        // The hook that the plugin registered, called with null arguments, must return true while
        // the card shows.
        assertTrue(jade.beforeRender.get(0).beforeRender(null, null, null, null), "Jade's tooltip gives way to the card");
        assertTrue(near.contains("Should be Stone"), near.toString());
        // From 9 blocks back the cell is out of reach, so no card line may be drawn.
        List<String> far = lookFrom(9);
        assertFalse(far.stream().anyMatch(x -> x.startsWith("Should be")), "out of reach: " + far);
    }

    /** Presses the status HUD's cycle key until the panel is in {@code mode}, then draws a frame. */
    List<String> cycleTo(HudMode mode) {
        // At most four presses; if the panel has not reached mode by then, the assert below fails
        // instead of the loop running on.
        for (int i = 0; i < 4 && BuildStatusHud.PANEL.mode() != mode; i++) {
            Host.KEYS.get("key.buildprint.hud").run();
            Main.tick(1);
        }
        assertEquals(mode, BuildStatusHud.PANEL.mode());
        return lookFrom(3);
    }

    @Test
    void BA_J69_theHudKeyCyclesTheStatusPanelToHiddenAndBack() {
        // The starting mode is kept so the test can cycle back to it and leave the panel as it
        // found it.
        HudMode was = BuildStatusHud.PANEL.mode();
        // While hidden, the panel's line for this build, 0% Cell with none of its wanted blocks in
        // place, must not be drawn.
        assertFalse(cycleTo(HudMode.HIDDEN).contains("0% Cell"));
        assertTrue(cycleTo(was).contains("0% Cell"));
    }

    @Test
    void BA_J66_focusOnTheHeldStoneEndsOnceTheStoneIsBuilt() {
        lookFrom(3);
        // The stone goes in the selected slot, since the focus key acts on the held item.
        int hand = mc.player.getInventory().getSelectedSlot();
        mc.player.getInventory().setItem(hand, new ItemStack(Items.STONE));
        try {
            Host.KEYS.get("key.buildprint.focus_held").run();
            Main.tick(1);
            // Focus on the held stone shows stone cells but not the stone-bricks cell.
            assertTrue(cell.materialFocus().shows("minecraft:stone") && !cell.materialFocus().shows("minecraft:stone_bricks"));
            Main.tick(20);
            // Twenty ticks later focus still holds, because the stone cell is still dirt.
            assertFalse(cell.materialFocus().isAll(), "the stone is still wrong");
            mc.level.setBlock(AT, Blocks.STONE.defaultBlockState(), 3);
            DiffService.onBlockChanged(mc.level, AT);
            Main.tick(20);
            // Once the stone is built and the diff is told, focus is back to showing every
            // material.
            assertTrue(cell.materialFocus().isAll());
        } finally {
            mc.player.getInventory().setItem(hand, ItemStack.EMPTY);
        }
    }

    @Test
    void BA_J67_theSliceClimbsOnceItsLevelIsBuiltAndNotBefore() {
        lookFrom(3);
        // layerClimb is a global config switch; finally turns it off again so other tests see it
        // disabled.
        ConfigManager.get().layerClimb = true;
        cell.setSliceEnabled(true);
        cell.setSliceLevel(0);
        try {
            // Two ticks with the lower level still wrong leave the slice at level 0.
            Main.tick(2);
            assertEquals(0, cell.sliceLevel(), "the stone is still wrong");
            mc.level.setBlock(AT, Blocks.STONE.defaultBlockState(), 3);
            DiffService.onBlockChanged(mc.level, AT);
            // A done level must stay done for SETTLE_TICKS before the slice moves: one tick short
            // it is still at 0, and two ticks later it is at 1.
            Main.tick(LayerClimb.SETTLE_TICKS - 1);
            assertEquals(0, cell.sliceLevel(), "done, but not yet settled");
            Main.tick(2);
            assertEquals(1, cell.sliceLevel());
        } finally {
            ConfigManager.get().layerClimb = false;
        }
    }
}
