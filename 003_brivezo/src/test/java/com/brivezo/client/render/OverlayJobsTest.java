/*
 * Exercises the build overlays and HUD panels on a one-by-three pillar at 900,64,900: stone wanted
 * at the bottom, stone bricks in the middle, air on top. client provides a level and player even
 * when no game was started. build loads the pillar and writes the given blocks into its cells, and
 * unload removes both after each test. Tests that need the started game go through boxesDrawn and
 * type, which call private helpers of BuildprintClientJobsTest by reflection; hud captures what a
 * draw call puts on a screen of a given size.
 */
package com.brivezo.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import com.telrario.common.ui.ExtractorGfx;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Host;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The world overlays and HUD of a build the player stands in: stone wanted at the bottom, stone bricks above, air on top. */
class OverlayJobsTest {
    static final BlockPos AT = new BlockPos(900, 64, 900);
    /**
     * The pillar loaded by the current test; it stays null in tests that never call build, which
     * is why unload checks it.
     */
    LoadedSchematic l;

    static Minecraft client() {
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        // A bare level and player are made only when no player exists, so a test run alone can
        // still reach mc.level and mc.player; a started game's objects are kept.
        if (mc.player == null) {
            mc.level = new ClientLevel();
            mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        }
        return mc;
    }

    /** Loads the build, puts {@code world} in its three cells and has the diff read them. */
    Minecraft build(net.minecraft.world.level.block.Block... world) {
        Minecraft mc = client();
        Schematic s = new Schematic(1, 3, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
        l = SchematicManager.add("Pillar", s, new Placement(AT.getX(), AT.getY(), AT.getZ()));
        // Each cell is reported to the diff right after its block is set; world must hold at least
        // three blocks, or indexing throws ArrayIndexOutOfBoundsException.
        for (int y = 0; y < 3; y++) {
            mc.level.setBlock(AT.above(y), world[y].defaultBlockState(), 3);
            DiffService.onBlockChanged(mc.level, AT.above(y));
        }
        // The player stands in the middle cell, inside the build.
        mc.player.setPos(AT.getX() + 0.5, AT.getY() + 1, AT.getZ() + 0.5);
        return mc;
    }

    @AfterEach
    void unload() {
        if (l != null) SchematicManager.remove(l.id());
        for (int y = 0; y < 3; y++) client().level.setBlock(AT.above(y), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void BA_J54_theGhostSourceHoldsTheBuildsBlocksUnlessNoGhostIsShown() {
        build(Blocks.AIR, Blocks.AIR, Blocks.AIR);
        SchematicGhostSource src = new SchematicGhostSource(l);
        // A frame is started with the current ghost style before any snapshot is read.
        src.newFrame(BuildprintGhosts.style());
        // In the snapshot at the origin, state(0, 1, 0) is the middle cell, whose stone bricks
        // show as a ghost while all three world cells are air.
        assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), src.snapshot(0, 0, 0).state(0, 1, 0));
        l.setShowFilter(ShowFilter.EXTRA);
        // With the EXTRA filter no ghost is shown, so the snapshot at the same spot is null.
        assertNull(src.snapshot(0, 0, 0));
    }

    @Test
    void BA_J56_aWrongBlockIsMarkedInItsLegendColour() {
        // Dirt under the wanted stone gives one wrong cell; the middle stone bricks match and the
        // top air is wanted, so exactly one mark is expected.
        Minecraft mc = build(Blocks.DIRT, Blocks.STONE_BRICKS, Blocks.AIR);
        for (int i = 0; i < 2; i++) StatusOverlay.tick(mc);   // it rebuilds at most every other tick
        assertTrue(StatusOverlay.snapshot().marks().contains(StatusOverlay.mark(AT.getX(), AT.getY(), AT.getZ(), CellStatus.WRONG_BLOCK)),
                StatusOverlay.snapshot().marks().toString());
        assertEquals(1, StatusOverlay.snapshot().marks().size());
    }

    /** The start's world frame (the game found by its descriptor); the boxes drawn in it. */
    static List<String> boxesDrawn() throws Exception {
        // The class is named by a string and its private start invoked, so the game is started the
        // same way as in that class, with no compile-time link to it.
        java.lang.reflect.Method start = Class.forName("com.brivezo.client.BuildprintClientJobsTest").getDeclaredMethod("start");
        start.setAccessible(true);
        start.invoke(null);
        // Empties the drawn list so only this event's output is returned, and of that only the
        // lines starting with gizmo.
        Host.takeDrawn();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent());
        return Host.takeDrawn().stream().filter(x -> x.startsWith("gizmo")).toList();
    }

    static void type(String line) throws Exception {
        java.lang.reflect.Method type = Class.forName("com.brivezo.client.BuildprintClientJobsTest").getDeclaredMethod("type", String.class);
        type.setAccessible(true);
        type.invoke(null, line);
    }

    @Test
    void BA_J61_aFarSaveInMultiplayerWalksWithMarksAndAPanel() throws Exception {
        boxesDrawn();
        var server = net.minecraft.client.main.MojangGame.server;
        // With the integrated server set to null the client acts as in multiplayer; the old value
        // is put back in finally.
        net.minecraft.client.main.MojangGame.server = null;
        var set = new com.brivezo.schematic.selection.SelectionSet();
        // The region from 5000,64,5000 to 5001,65,5001 lies far from where the other tests build.
        set.add(new com.brivezo.schematic.selection.RegionSelection(new BlockPos(5000, 64, 5000), new BlockPos(5001, 65, 5001)));
        try {
            // A walk left over from an earlier test is dropped, so current() below can only be
            // this save's walk.
            if (com.brivezo.client.save.SaveWalk.current() != null) com.brivezo.client.save.SaveWalk.current().drop();
            com.brivezo.schematic.SchematicLoader.saveSelection(set, com.brivezo.schematic.SchematicLibrary.rootDir().resolve("ba_walk.litematic"), "", p -> {});
            // Up to 500 rounds of 10 ms, each running queued client tasks and one client tick per
            // game, until the walk has started.
            for (int i = 0; i < 500 && com.brivezo.client.save.SaveWalk.current() == null; i++) {
                Thread.sleep(10);   // the save thread may still be writing what earlier tests saved
                client().runTasks();
                Host.GAMES.forEach(Host.Game::clientTick);
            }
            // A full-HD GUI, so the panel finds room beside whatever other panels and zones hold;
            // panels that earlier tests drew count as showing for 250 ms and may still replace it.
            java.util.regex.Pattern panel = java.util.regex.Pattern.compile(
                    "Saving ba_walk\n\\d+ of \\d+ chunks left\nNearest: \\d+ blocks \\w+\nSave again to save now, gaps and all");
            // Redraws the panel every 20 ms, up to about a second, until its four lines match; the
            // pattern fixes the text but lets counts, distance and direction vary.
            for (int i = 0; i < 50 && !panel.matcher(String.join("\n", hud(1920, 1080, SaveWalkHud::render))).matches(); i++) Thread.sleep(20);
            List<String> shown = hud(1920, 1080, SaveWalkHud::render);
            assertTrue(panel.matcher(String.join("\n", shown)).matches(), shown.toString());
            List<String> beam = boxesDrawn();
            // The beam toward the save region is a gizmo line starting at x 5000 in colour
            // #70ffb020.
            assertTrue(beam.stream().anyMatch(x -> x.startsWith("gizmo line (5000.00 ") && x.contains("#70ffb020")), beam.toString());
        } finally {
            if (com.brivezo.client.save.SaveWalk.current() != null) com.brivezo.client.save.SaveWalk.current().drop();
            net.minecraft.client.main.MojangGame.server = server;
        }
    }

    @Test
    void BA_J68_profilerCommandTimesTheWorldRenderStages() throws Exception {
        boxesDrawn();
        // The first boxesDrawn makes sure the game is started before the command; the second, with
        // profiling on, gives the profiler a frame to time.
        type("/buildprintdebug profiler on");
        try {
            boxesDrawn();
            List<String> rows = com.brivezo.client.debug.Profiler.rows().stream().map(r -> r.name()).toList();
            assertTrue(rows.contains("render.entities") && rows.contains("render.gizmo.editor"), rows.toString());
        } finally {
            type("/buildprintdebug profiler off");
        }
    }

    @Test
    void BA_J55_J71_aMissingEntityIsDrawnAsAGhostAndReloadDropsTheCaches() {
        Minecraft mc = build(Blocks.AIR, Blocks.AIR, Blocks.AIR);
        net.minecraft.nbt.CompoundTag stand = new net.minecraft.nbt.CompoundTag();
        stand.putString("id", "minecraft:armor_stand");
        // An armor stand is added to the schematic at 0.5,1,0.5, inside the pillar, while the
        // world holds none, so it is the missing entity drawn as a ghost.
        l.schematic().entities().add(new com.brivezo.schematic.model.EntityData(0.5, 1, 0.5, 0f, 0f, stand));
        var state = new net.minecraft.client.renderer.state.level.LevelRenderState();
        // The camera at 900.5,65,897 is three blocks in front of the pillar, at the height of its
        // middle cell.
        state.cameraRenderState.pos = new net.minecraft.world.phys.Vec3(900.5, 65, 897);
        SchematicEntityRenderer.render(new com.telrario.common.render.LevelFrame(mc.levelRenderer, state,
                new com.mojang.blaze3d.vertex.PoseStack(), new net.minecraft.client.renderer.SubmitNodeCollector() {}));
        assertEquals(1, SchematicEntityRenderer.lastEntitiesDrawn);

        var first = com.brivezo.client.entities.BuildEntities.of(l);
        // of returns the same cached object on a second call, and a new one after the resource
        // reload.
        assertTrue(first == com.brivezo.client.entities.BuildEntities.of(l));
        RenderBackend262.onResourceReload();
        assertFalse(first == com.brivezo.client.entities.BuildEntities.of(l));
    }

    @Test
    void BA_J58_extraBlocksGetBoxesWhileTheBuildShowsExtras() throws Exception {
        boxesDrawn();
        Minecraft mc = build(Blocks.STONE, Blocks.STONE_BRICKS, Blocks.DIRT);
        // The extra fill colour is the configured RGB with alpha 0x66 in front, as six hex digits;
        // for example 0xff0000 gives fill #66ff0000.
        String fill = String.format("fill #66%06x", ConfigManager.get().statusColorExtra);
        // The top cell holds dirt where air is wanted, making it the extra block; the marker
        // renderer is ticked before each draw.
        ExtraMarkerRenderer.tick(mc);
        assertFalse(boxesDrawn().stream().anyMatch(x -> x.contains(fill)), "the default show filter draws ghosts, not extra boxes");
        l.setShowFilter(ShowFilter.EXTRA);
        ExtraMarkerRenderer.tick(mc);
        List<String> d = boxesDrawn();
        // A coordinate of 65.98 sits just under the top cell's floor at y 66, as a box drawn
        // slightly larger than that cell would have.
        assertTrue(d.stream().anyMatch(x -> x.contains(" 65.98") && x.contains(fill)), d.toString());
    }


    /** What {@code draw} puts on a HUD-sized screen. */
    static List<String> hud(java.util.function.Consumer<com.telrario.common.ui.Gfx> draw) {
        // 480 by 270 is the default screen; the save-walk test uses 1920 by 1080 to leave room for
        // several panels.
        return hud(480, 270, draw);
    }

    static List<String> hud(int w, int h, java.util.function.Consumer<com.telrario.common.ui.Gfx> draw) {
        // The drawn list is emptied before and taken after, so only this call's output is
        // returned.
        Host.takeDrawn();
        draw.accept(ExtractorGfx.of(new GuiGraphicsExtractor(w, h)));
        return Host.takeDrawn();
    }

    @Test
    void BA_J8_J9_gatherListAndCraftingCardShowWhatIsStillNeeded() {
        Minecraft mc = build(Blocks.STONE, Blocks.AIR, Blocks.AIR);
        for (int i = 0; i < 36; i++) mc.player.getInventory().setItem(i, ItemStack.EMPTY);   // blocks earlier tests left in hand count as gathered
        // With the bottom cell already stone, the list below expects a single row, for the one
        // stone bricks still needed.
        mc.player.getInventory().setItem(9, new ItemStack(Items.STONE, 3));
        com.brivezo.client.BuildprintClient.toggleGathering();
        try {
            for (int i = 0; i < 10; i++) com.brivezo.client.materials.Gathering.tick(mc);   // a pass runs every 10th tick
            assertEquals(List.of("Gather: Pillar", "1 Stone Bricks"), hud(GatherHud::render));
            // The card is drawn for a crafting screen over the player's inventory.
            var table = new net.minecraft.client.gui.screens.inventory.CraftingScreen(null, mc.player.getInventory(), net.minecraft.network.chat.Component.empty());
            List<String> card = hud(g -> CraftHelp.draw(table, g));
            assertTrue(card.stream().anyMatch(x -> x.startsWith("Craft for ")), card.toString());
        } finally {
            // Toggling a second time turns gathering off, after which the gather HUD must draw
            // nothing.
            com.brivezo.client.BuildprintClient.toggleGathering();
            mc.player.getInventory().setItem(9, ItemStack.EMPTY);
        }
        assertTrue(hud(GatherHud::render).isEmpty());
    }
}
