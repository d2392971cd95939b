/*
 * Drives the started game through its hooks and tick loop and checks how the client responds. The
 * cases are editor mode closing on death or on another mode, each timed subsystem running once per
 * tick, a right-clicked lever marked in use, the pick-ghost key, hold-to-place, and a key-clash
 * warning. The tests share the static game instance, the loaded builds and the config flags, so
 * clear() after each test puts all of these back. ghostPost() builds the common scene that the
 * ghost tests aim at.
 */
package com.brivezo.client;

import static com.brivezo.client.BuildprintClientJobsTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.client.assist.InUse;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.compat.RawMouse;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Keys;
import com.telrario.common.hooks.GameEvents;
import com.telrario.common.mode.Modes;
import com.telrario.common.ui.Screens;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.dialog.DialogScreen;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's hooks and tick driver as the started game fires them. */
class WorldJobsTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * GHOST is the cell of the schematic's second layer, one above the built stone at BASE, where
     * ghostPost() places the build.
     */
    static final BlockPos BASE = new BlockPos(60, 64, 60), GHOST = BASE.above();

    @BeforeAll
    static void start() {
        // The game is started once for the whole class, by the same starter the other client job
        // tests use.
        BuildprintClientJobsTest.start();
    }

    @AfterEach
    void clear() {
        SchematicManager.clear();
        ConfigManager.get().buildAssist = false;
        RawMouse.clear();
        MC.mouseHandler.mouseGrabbed = false;
        MC.hitResult = null;
        // Slots 0 to 35 are the player's hotbar and main inventory; emptying them keeps one test's
        // items from deciding what the next test's pick or place finds.
        for (int i = 0; i < 36; i++) MC.player.getInventory().setItem(i, ItemStack.EMPTY);
        MC.player.getInventory().setSelectedSlot(0);
        // A brick placed on GHOST by the hold-to-place test would otherwise make the next test's
        // ghost look already built.
        MC.level.setBlock(GHOST, Blocks.AIR.defaultBlockState(), 3);
    }

    /** A post of stone with a ghost of stone bricks on top, aimed at from the side. */
    static void ghostPost() {
        // No screen is left open while the ghost tests tick.
        Screens.open(null);
        Schematic s = new Schematic(1, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(0, 1, 0, BlockStateRef.parse("minecraft:stone_bricks"));
        SchematicManager.add("Post", s, new Placement(BASE.getX(), BASE.getY(), BASE.getZ()));
        MC.level.setBlock(BASE, Blocks.STONE.defaultBlockState(), 3);
        MC.level.setBlock(GHOST, Blocks.AIR.defaultBlockState(), 3);
        // The player stands in the middle of the block column three cells south of BASE, within
        // reach of both cells of the post.
        MC.player.setPos(60.5, 64, 57.5);
        // Aims at the centre of BASE's top face, the face a block for GHOST is placed against.
        MC.hitResult = new BlockHitResult(new Vec3(60.5, 65, 60.5), Direction.UP, BASE, false);
    }

    @Test
    void BB_J2_deathAndAnotherModeCloseTheEditor() {
        type("/buildprint editor open");
        assertTrue(EditorMode.isActive());
        // Dying ends editor mode; the editor is then reopened to check that entering another mode
        // ends it too.
        GameEvents.died(MC.player);
        assertTrue(!EditorMode.isActive());
        type("/buildprint editor open");
        Modes.enter("bbtest:other");
        assertTrue(!EditorMode.isActive());
        // Leaves the other mode so it does not stay active for later tests.
        Modes.leave("bbtest:other");
    }

    @Test
    void BB_J3_eachTickRunsEveryTimedSubsystemOnce() {
        type("/buildprintdebug profiler on");
        try {
            // The reset comes after the profiler is on, so only the three ticks below are counted;
            // each listed row must then show exactly 3 calls, one per tick.
            Profiler.reset();
            Main.tick(3);
            List<String> names = List.of("tick.perfGuardian", "tick.editor", "tick.diffService", "tick.statusOverlay",
                    "tick.missingOutlines", "tick.extraMarkers", "tick.nextBlock", "tick.assistSync");
            for (String n : names)
                assertTrue(Profiler.rows().stream().anyMatch(r -> r.name().equals(n) && r.calls() == 3), n + " " + Profiler.rows());
        } finally {
            // This runs in finally, so a failed assertion still turns the profiler off.
            type("/buildprintdebug profiler off");
        }
    }

    @Test
    void BB_J6_aUsedLeverInABuildIsMarkedInUse() {
        BlockPos at = new BlockPos(70, 64, 70);
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:lever[face=floor,facing=north,powered=false]"));
        SchematicManager.add("Lever", s, new Placement(at.getX(), at.getY(), at.getZ()));
        MC.level.setBlock(at, Blocks.LEVER.defaultBlockState(), 3);
        try {
            // The freshly set lever starts unmarked; the right-click is then posted on the event
            // bus as the game fires it when the player uses a block.
            assertTrue(!InUse.test(at));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(MC.player, MC.level, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
            assertTrue(InUse.test(at));
        } finally {
            MC.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // Clearing the marks keeps this lever's mark from reaching later tests.
            InUse.clear();
        }
    }

    @Test
    void BB_J12_pickGhostKeyPutsTheGhostsItemInHand() {
        ghostPost();
        // The bricks sit in slot 6 while slot 0 is selected, so they only reach the main hand if
        // the pick key moves them there.
        MC.player.getInventory().setItem(6, new ItemStack(Items.STONE_BRICKS, 3));
        ConfigManager.get().buildAssist = true;
        Host.KEYS.get("key.buildprint.pick_ghost").run();
        // The held item is read after one tick of the game loop.
        Main.tick(1);
        assertEquals(Items.STONE_BRICKS, MC.player.getMainHandItem().getItem());
    }

    @Test
    void BB_J24_holdingRightButtonPlacesEachTick() {
        ghostPost();
        // Here the bricks are already in the selected slot, so only the held button decides
        // whether a place happens.
        MC.player.getInventory().setItem(MC.player.getInventory().getSelectedSlot(), new ItemStack(Items.STONE_BRICKS, 3));
        ConfigManager.get().buildAssist = true;
        // The mouse is grabbed, as it is while the player plays in the world.
        MC.mouseHandler.mouseGrabbed = true;
        MC.player.tickCount += 4;   // past the assist's 4-tick throttle of places by earlier tests (the stand-in player counts no ticks)
        var server = MC.player.connection.server;
        MC.player.connection.server = null;   // as against a remote server that has not answered (the integrated one refuses this client-only hand)
        try {
            Main.tick(1);
            // One tick with the button up must leave GHOST empty; after the raw press, the next
            // tick must place the bricks.
            assertEquals(Blocks.AIR.defaultBlockState(), MC.level.getBlockState(GHOST), "button up");
            RawMouse.onButton(Keys.MOUSE_BUTTON_RIGHT, Keys.PRESS);
            Main.tick(1);
            assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), MC.level.getBlockState(GHOST));
        } finally {
            // The saved server is put back even when an assertion fails.
            MC.player.connection.server = server;
        }
    }

    @Test
    void BB_J66_editorKeyOpeningQuickActionsWarns() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream was = System.out;
        // The warning is printed to standard output, so it is captured in a UTF-8 buffer;
        // autoflush passes each print through at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // The editor key and Quick Actions share G: the game opens its dialog as the editor opens.
            Host.KEYS.get("key.buildprint.editor").run();
            Main.tick(1);
            Screens.open(new DialogScreen<Object>(Component.literal("Quick Actions")) {});
            Main.tick(1);
        } finally {
            // Output is restored and the dialog and editor closed before the assertion, so a
            // failure leaves no screen or editor open for later tests.
            System.setOut(was);
            Screens.open(null);
            type("/buildprint editor close");
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(" is also the quick actions key"), out.toString());
    }
}
