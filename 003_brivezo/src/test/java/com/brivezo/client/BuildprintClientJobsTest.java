/*
 * Starts a MojangGame with BuildPrint loaded and drives its client jobs through keys, typed
 * commands, frames and ticks. start builds the game once and keeps it in a static field;
 * BuildprintCommandsJobsTest calls it too, so both classes run against the same game and the same
 * static state. type captures standard output around a command and one tick to read what the game
 * printed to chat. Tests that change the configuration, the window, a private field or the
 * inventories put them back in finally blocks.
 */
package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.DebugFlags;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.compat.jade.BuildprintJadePlugin;
import com.brivezo.client.compat.wthit.BuildprintWthitPlugin;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.gui.BuildprintScreen;
import com.mojang.blaze3d.platform.Window;
import com.telrario.common.ui.Screens;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;

import mcp.mobius.waila.api.IClientRegistrar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import snownee.jade.api.IWailaClientRegistration;

/** BuildPrint's client jobs through the start: the mod is found by its descriptor and driven by input lines. */
class BuildprintClientJobsTest {
    /**
     * Held statically so every later start call, from this class or another, reuses the running
     * game.
     */
    static MojangGame game;

    @BeforeAll
    static void start() {
        // Returns early when the game already exists; otherwise a second game would be added to
        // Host.GAMES and loaded again.
        if (game != null) return;
        BuildprintTestAccess.backend();
        game = new MojangGame();
        Host.GAMES.add(game);
        game.load();
        game.start();
        game.join();
        // Five ticks are run so the first test begins from a game that has already ticked.
        Main.tick(5);
    }

    /** Runs a typed command and returns what the game printed. */
    static String type(String line) {
        // System.out is swapped for a buffer because the game prints its chat there; the finally
        // block restores the stream even when the assertion fails.
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // command answers false for a line the game did not accept, and the line itself
            // becomes the failure message; the tick after it lets replies made on the tick reach
            // the buffer.
            assertTrue(game.command(line), line);
            Main.tick(1);
        } finally {
            System.setOut(was);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void BB_J1_startRegistersTheKeys() {
        // Counts the registered key ids under the key.buildprint. prefix; the list is the failure
        // message, so a wrong count shows which keys exist.
        List<String> keys = Host.KEYS.keySet().stream().filter(k -> k.startsWith("key.buildprint.")).toList();
        assertEquals(19, keys.size(), keys.toString());
    }

    @Test
    void BB_J8_assistKeyToggles() {
        boolean before = BuildAssist.enabled();
        // Runs the key's handler directly, followed by a tick as after a real press; the check
        // expects the state to have flipped.
        Host.KEYS.get("key.buildprint.assist").run();
        Main.tick(1);
        assertEquals(!before, BuildAssist.enabled());
    }

    @Test
    void BB_J48_debugFlagByCommand() {
        String out = type("/buildprintdebug dirlog on");
        assertTrue(DebugFlags.logDirectionalPlacement());
        // Chat replies carry a [chat] marker in the printed output, so its presence shows the
        // command answered.
        assertTrue(out.contains("[chat]"), out);
        // Turns the flag off again so later tests see the default.
        type("/buildprintdebug dirlog off");
    }

    @Test
    void BB_J49_profilerTimesTheTick() {
        type("/buildprintdebug profiler on");
        try {
            Main.tick(2);
            // Two ticks with the profiler on must leave a row named tick.editor; the rows are the
            // failure message.
            assertTrue(Profiler.rows().stream().anyMatch(r -> r.name().equals("tick.editor")), Profiler.rows().toString());
        } finally {
            type("/buildprintdebug profiler off");
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void BB_F5_mainMenuOffersEverySource() throws Exception {
        // lastPane is a private static field; its old value is kept and it is set, by reflection,
        // to the LOCAL constant of its own enum type, needing a raw Class cast.
        Field last = BuildprintScreen.class.getDeclaredField("lastPane");
        last.setAccessible(true);
        Object was = last.get(null);
        last.set(null, Enum.valueOf((Class) last.getType(), "LOCAL"));
        Host.KEYS.get("key.buildprint.open").run();
        Main.tick(1);
        try {
            // Each game frame and each frame callback runs once so the menu draws; takeDrawn then
            // returns the drawn strings to search.
            for (Host.Game g : Host.GAMES) g.frame();
            for (Runnable r : Host.FRAME) r.run();
            List<String> drawn = Host.takeDrawn();
            assertTrue(drawn.stream().anyMatch(s -> s.contains("Marketplace")), drawn.toString());
        } finally {
            // Closes the menu and puts the field's old value back.
            Screens.open(null);
            last.set(null, was);
        }
    }

    @Test
    void BB_F1_editorBannerShowsTheCardKey() {
        // A wide window, so the banner has room for all three of its parts.
        Window window = Minecraft.getInstance().getWindow();
        // The window's size and GUI scale are kept so the finally block can restore them for later
        // tests.
        int w = window.getWidth(), h = window.getHeight(), scale = window.getGuiScale();
        window.setSize(1920, 1080);
        window.setGuiScale(1);
        type("/buildprint editor open");
        try {
            assertTrue(EditorMode.isActive());
            for (Host.Game g : Host.GAMES) g.frame();
            for (Runnable r : Host.FRAME) r.run();
            List<String> drawn = Host.takeDrawn();
            assertTrue(drawn.stream().anyMatch(s -> s.contains("for the keys")), drawn.toString());
        } finally {
            type("/buildprint editor close");
            window.setSize(w, h);
            window.setGuiScale(scale);
        }
    }

    @Test
    void BB_J99_takesFromACarriedShulkerInSingleplayer() {
        Minecraft mc = Minecraft.getInstance();
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        // The shulker holds an empty slot and then 10 stone, so the stone sits in its second slot.
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(ItemStack.EMPTY, new ItemStack(Items.STONE, 10))));
        // Both the client and the server inventories get the box in slot 20; the result is read
        // from the server's copy.
        Inventory server = MojangGame.serverPlayer.getInventory();
        ConfigManager.get().takeFromCarried = true;
        try {
            mc.player.getInventory().setItem(20, box.copy());
            server.setItem(20, box);
            // pull answers PENDING and stays busy until a tick carries out the move.
            assertEquals(CarriedPull.Result.PENDING, CarriedPull.pull(mc, mc.player, Items.STONE));
            assertTrue(CarriedPull.busy());
            Main.tick(1);
            int stone = 0;
            // Sums stone over the 36 main slots of the server inventory: all 10 must have left the
            // box.
            for (int i = 0; i < 36; i++) if (server.getItem(i).is(Items.STONE)) stone += server.getItem(i).getCount();
            assertEquals(10, stone);
            // Every stack in the box's container component is now empty.
            assertTrue(server.getItem(20).get(DataComponents.CONTAINER).stream().allMatch(ItemStack::isEmpty));
        } finally {
            // takeFromCarried is switched off, the pending pull dropped through onLeave, and all
            // 36 slots cleared on both sides.
            ConfigManager.get().takeFromCarried = false;
            CarriedPull.onLeave();
            for (int i = 0; i < 36; i++) {
                server.setItem(i, ItemStack.EMPTY);
                mc.player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }

    @Test
    void BB_J41_selectionIsSavedToTheLibrary() throws Exception {
        Path file = SchematicLibrary.rootDir().resolve("bb_box.litematic");
        // Deleting first makes the wait below see this run's file, not a leftover one.
        Files.deleteIfExists(file);
        // Selects 0,64,0 to 2,65,2 and saves it as bb_box; the save runs asynchronously, so the
        // file is polled for up to 100 rounds of 20 ms.
        type("/buildprint select new 0 64 0");
        type("/buildprint select pos2 2 65 2");
        type("/buildprint select save bb_box");
        for (int i = 0; i < 100 && !Files.exists(file); i++) {
            Thread.sleep(20);
            Main.tick(1);
        }
        assertTrue(Files.exists(file), file.toString());
        type("/buildprint select clear");
    }

    @Test
    void BB_J107_jadeAndWthitTooltipsStayWhileNoCardShows() throws InterruptedException {
        // A card an earlier test aimed at shows for 150 ms.
        for (int i = 0; i < 30 && com.brivezo.client.render.LookAtInfoHud.cardShowing(); i++) Thread.sleep(10);
        // Jade must receive exactly one before-render callback, and it answers false while no card
        // shows, so the tooltip stays.
        IWailaClientRegistration jade = new IWailaClientRegistration();
        new BuildprintJadePlugin().registerClient(jade);
        assertEquals(1, jade.beforeRender.size());
        assertTrue(!jade.beforeRender.get(0).beforeRender(null, null, null, null));
        IClientRegistrar wthit = new IClientRegistrar();
        new BuildprintWthitPlugin().register(wthit);
        // The cancel runnable would set cancelled; the WTHIT listener must not call it.
        boolean[] cancelled = {false};
        wthit.listeners.get(0).onBeforeTooltipRender(null, null, null, null, () -> cancelled[0] = true);
        assertTrue(!cancelled[0]);
    }

    @Test
    void BB_J100_makesRoomInACarriedShulker() {
        Minecraft mc = Minecraft.getInstance();
        Inventory server = MojangGame.serverPlayer.getInventory();
        ConfigManager.get().takeFromCarried = true;
        try {
            for (int i = 0; i < 36; i++) {
                // Slot 0 holds an empty shulker and slots 1 to 35 full stacks of 64 stone, so the
                // inventory has no free slot.
                ItemStack s = i == 0 ? new ItemStack(Items.SHULKER_BOX) : new ItemStack(Items.STONE, 64);
                mc.player.getInventory().setItem(i, s.copy());
                server.setItem(i, s);
            }
            // makeRoom answers MAKING and the tick moves stone into the box; a shulker holds 27
            // stacks, so 27 slots are free afterwards.
            assertEquals(CarriedPull.Room.MAKING, CarriedPull.makeRoom(mc));
            Main.tick(1);
            int free = 0;
            for (int i = 0; i < 36; i++) if (server.getItem(i).isEmpty()) free++;
            assertEquals(27, free);
        } finally {
            ConfigManager.get().takeFromCarried = false;
            CarriedPull.onLeave();
            for (int i = 0; i < 36; i++) {
                server.setItem(i, ItemStack.EMPTY);
                mc.player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
