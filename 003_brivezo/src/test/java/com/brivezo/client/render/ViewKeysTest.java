/*
 * Exercises the ViewSettings keys on the build around the local player, the OverlayMute timer, and
 * OutlineEdges, which turns marked cells into outline edges. Each build test adds a schematic
 * through SchematicManager and removes it in finally, because the manager keeps builds across
 * tests.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.compare.PendingCells.Cell;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

/** The view keys (show filter, layers, slice up/down, hide all/here) on the build the player stands in; the mark rules. */
class ViewKeysTest {

    /**
     * Makes a client level and player only when none exists yet, since earlier tests may have set
     * them. It then places the player at -300.5, 81, -300.5, which lies inside the 3x4x3 build
     * placed at -302, 80, -302 (x and z span -302 to -299, y spans 80 to 84).
     */
    private static LoadedSchematic standIn() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        }
        mc.player.setPos(-300.5, 81, -300.5);
        return SchematicManager.add("Tower", new Schematic(3, 4, 3), new Placement(-302, 80, -302));
    }

    @Test
    void BA_J63_J64_showFilterAndSliceKeysActOnTheBuildAround() {
        LoadedSchematic l = standIn();
        try {
            // The player stands inside this build, so it is the one the view keys act on.
            assertSame(l, ViewSettings.focused());
            ViewSettings.cycleShowFilter();
            assertEquals(ShowFilter.UNBUILT, l.showFilter());
            ViewSettings.moveLevel(1);
            assertTrue(l.sliceEnabled(), "moving the slice turns it on");
            assertEquals(1, l.sliceLevel());
            // Five more steps from level 1 would reach 6, but the level stops at 3, one below the
            // build's height of 4.
            for (int i = 0; i < 5; i++) ViewSettings.moveLevel(1);
            assertEquals(3, l.sliceLevel());
            ViewSettings.toggleLayers();
            assertFalse(ViewSettings.layersOn());
        } finally {
            SchematicManager.remove(l.id());
        }
    }

    @Test
    void BA_J65_hideHereThenHideAll() {
        LoadedSchematic l = standIn();
        try {
            // Hiding from inside the build and toggling again from the same spot shows it again.
            ViewSettings.toggleContaining();
            assertFalse(l.isVisible());
            ViewSettings.toggleContaining();
            assertTrue(l.isVisible(), "a hidden build is shown again from inside it");
            // Hide all sets a global flag, so the build reads as hidden even though its own
            // visibility was just restored.
            ViewSettings.toggleAll();
            assertTrue(LoadedSchematic.allHidden());
            assertFalse(l.isVisible());
            ViewSettings.toggleAll();
            assertTrue(l.isVisible());
        } finally {
            // The hide-all flag is global, so it is cleared here to keep later tests seeing builds
            // shown.
            LoadedSchematic.setAllHidden(false);
            SchematicManager.remove(l.id());
        }
    }

    @Test
    void BA_J62_muteHidesMarksForTwentySeconds() {
        OverlayMute.mute();
        assertTrue(OverlayMute.marksMuted());
        assertEquals(20, OverlayMute.secondsLeft());
        // A negative duration reads as not muted with zero seconds left, not as a negative count.
        OverlayMute.mute(-5);
        assertFalse(OverlayMute.muted());
        assertEquals(0, OverlayMute.secondsLeft());
    }

    @Test
    void BA_J57_outlinesMergeSharedEdgesAndSplitAtTiles() {
        // A lone cell gives the 12 edges of a cube.
        assertEquals(12, OutlineEdges.build(List.of(new Cell(0, 0, 0, 63))).size());
        List<OutlineEdges.Edge> top = OutlineEdges.build(List.of(new Cell(0, 0, 0, 8), new Cell(1, 0, 0, 8)));
        // Two cells side by side along x give 5 edges, one of length 2 on axis 0, so edges they
        // share are merged into one.
        assertEquals(5, top.size(), top.toString());
        assertTrue(top.stream().anyMatch(e -> e.axis() == 0 && e.length() == 2));
        // With the extra true argument, cells at x 15 and 16 sit on either side of a multiple of
        // 16, and the count rises from 5 to 7 because edges crossing that line are split.
        assertEquals(7, OutlineEdges.build(List.of(new Cell(15, 0, 0, 8), new Cell(16, 0, 0, 8)), true).size());
        // An empty cell list gives no edges.
        assertTrue(OutlineEdges.build(List.of()).isEmpty());
    }
}
