/*
 * Checks the editor's mouse handling against builds whose placement forbids a change. Each case
 * places 3×3×3 builds and points EditorController at a target and a tool. Where needed, it plants
 * a hovered handle and a pivot in the controller's private static fields by reflection, since no
 * real cursor exists; those fields are cleared in finally. The player stands at 0.5, 64, 0.5, so
 * the build positions decide what lies under the crosshair.
 */
package com.brivezo.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import com.telrario.common.compat.Keys;
import com.telrario.common.gizmo.Handle;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BB-F2, BB-F3: a fixed or locked build is not turned or aligned from the editor's mouse. */
class EditorMendsTest {
    @BeforeEach
    void player() {
        Minecraft mc = Minecraft.getInstance();
        // Creates a level and player only when no earlier test left one.
        if (mc.player == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        }
        mc.player.setPos(0.5, 64, 0.5);
        // Looking along +x.
        mc.player.setYRot(-90f);
        // Each case starts with no loaded builds.
        SchematicManager.clear();
    }

    @AfterEach
    void clear() {
        // Stops any align the case began before the builds are dropped.
        AutoAlignService.cancel();
        SchematicManager.clear();
    }

    private static LoadedSchematic build(int x, int y, int z) {
        // Every build is a 3×3×3 schematic named "b", with its origin at the given point.
        return SchematicManager.add("b", new Schematic(3, 3, 3), new Placement(x, y, z));
    }

    @Test
    void BB_F2_moveRingDoesNotTurnAFixedBuild() throws Exception {
        LoadedSchematic fixed = build(40, 63, 40);
        // With the orientation fixed, the ring must not turn this build.
        fixed.placement().setOrientationFixed(true);
        EditorController.setTargetBlueprint(fixed);
        EditorController.setTool(EditorTool.MOVE);
        Field hovered = EditorController.class.getDeclaredField("hovered");
        hovered.setAccessible(true);
        // An ARC handle, set straight into the field in place of a cursor hover.
        hovered.set(null, new Handle(Handle.Kind.ARC, 0, 1, 0, Vec3.ZERO, 1.0));
        // A turn about a pivot away from the build would also carry it round the pivot.
        Field pivot = EditorController.class.getDeclaredField("pivot");
        pivot.setAccessible(true);
        pivot.set(null, new BlockPos(0, 63, 0));
        try {
            // A right press on the ring. Rotation must stay NONE, and origin x and z must stay at
            // 40.
            EditorController.onMouseButton(Keys.MOUSE_BUTTON_RIGHT, 0, Keys.PRESS);
            assertEquals(Placement.Rotation.NONE, fixed.placement().rotation);
            assertEquals(40, fixed.placement().originX);
            assertEquals(40, fixed.placement().originZ);
        } finally {
            hovered.set(null, null);
            pivot.set(null, null);
        }
    }

    @Test
    void aPivotSetWhileDraggingAMoveArrowGrabbedWithoutOneDoesNotBreakTheFrame() throws Exception {
        LoadedSchematic b = build(40, 63, 40);
        EditorController.setTargetBlueprint(b);
        EditorController.setTool(EditorTool.MOVE);
        EditorMode.setActive(true);
        Field hovered = EditorController.class.getDeclaredField("hovered");
        hovered.setAccessible(true);
        // An AXIS handle at 40, 64, 40, one block above the build's origin.
        hovered.set(null, new Handle(Handle.Kind.AXIS, 0, 0, 0, new Vec3(40, 64, 40), 1.0));
        Field pivot = EditorController.class.getDeclaredField("pivot");
        pivot.setAccessible(true);
        try {
            // The left press grabs the arrow while no pivot is set.
            EditorController.onMouseButton(Keys.MOUSE_BUTTON_LEFT, 0, Keys.PRESS);
            // A pivot appears mid-drag. The next frameUpdate must run without throwing, which is
            // all this case checks.
            pivot.set(null, new BlockPos(0, 63, 0));
            EditorController.frameUpdate(Minecraft.getInstance());
        } finally {
            // Ends the drag so the controller carries no gesture into the next case.
            EditorController.cancelGesture();
            EditorMode.setActive(false);
            hovered.set(null, null);
            pivot.set(null, null);
        }
    }

    @Test
    void BB_F3_autoAlignChecksTheBuildUnderTheCrosshair() {
        LoadedSchematic free = build(0, 63, 40);
        // The locked build spans x 5 to 7, y 63 to 65 and z −1 to 1, straight along the player's
        // +x gaze. The target build at z 40 is off to the side.
        LoadedSchematic locked = build(5, 63, -1);
        locked.placement().setLocked(true);
        EditorController.setTargetBlueprint(free);
        EditorController.setTool(EditorTool.AUTO_ALIGN);
        // Auto-align is clicked with the free build as target, and no align may start for the
        // locked build under the crosshair.
        EditorController.onMouseButton(Keys.MOUSE_BUTTON_LEFT, 0, Keys.PRESS);
        assertNull(AutoAlignService.activeFor(locked.id()));
    }
}
