/*
 * Checks the effects of BuildPrint's key bindings and its /buildprint and /buildprintdebug
 * commands on the game that BuildprintClientJobsTest starts, reusing that class's type helper.
 * press and printed capture what the game prints around one tick. build loads a 3x3x3 test build
 * once and makes it the shown target. waitFor polls with ticks until a condition holds, and opens
 * checks that a screen appears and then closes it. The tests share static state and may run in any
 * order, so they restore toggles, config values, policy, selection and editor state as they go;
 * unload clears builds, hiding and screens after all.
 */
package com.brivezo.client;

import static com.brivezo.client.BuildprintClientJobsTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintPaths;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.assist.Excavator;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.contents.ContainerTargets;
import com.brivezo.client.debug.DiagnosticReport;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.edit.EditorTool;
import com.brivezo.client.edit.ToolRegistry;
import com.brivezo.client.entities.EntityRules;
import com.brivezo.client.entities.EntityStatus;
import com.brivezo.client.materials.MaterialChecks;
import com.brivezo.client.materials.RawRecipes;
import com.brivezo.client.net.InviteWire;
import com.brivezo.client.net.PlaceHintWire;
import com.brivezo.client.paste.PasteService;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.BuildStatusHud;
import com.brivezo.client.source.SchematicSourceRegistry;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key bindings' effects and the /buildprint sub-commands, through the start. */
class BuildprintCommandsJobsTest {
    @BeforeAll
    static void start() {
        // Reuses the single game that BuildprintClientJobsTest starts, or starts it if this class
        // runs first.
        BuildprintClientJobsTest.start();
    }

    @AfterAll
    static void unload() {
        // Drops every loaded build, unhides them all and closes any screen so no later class
        // inherits them.
        SchematicManager.clear();
        LoadedSchematic.setAllHidden(false);
        Screens.open(null);
    }

    /** Presses a BuildPrint key for one tick and returns what the game printed. */
    private static String press(String id) {
        // The id is appended to the key.buildprint. prefix, so "printer" runs
        // key.buildprint.printer.
        return printed(() -> Host.KEYS.get("key.buildprint." + id).run());
    }

    /** Runs {@code what} and one tick, and returns what the game printed. */
    private static String printed(Runnable what) {
        // Same capture as type, but around any action instead of a typed command.
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            what.run();
            Main.tick(1);
        } finally {
            System.setOut(was);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A 3x3x3 build saved from the world and loaded back by command, targeted and shown. */
    private static LoadedSchematic build() throws Exception {
        // A build is made only when none is loaded; the file is saved from the world once, reused
        // by later runs, then loaded by command.
        if (SchematicManager.count() == 0) {
            Path file = SchematicLibrary.rootDir().resolve("bb_keys.litematic");
            if (!Files.exists(file)) {
                // Corners 0,64,0 and 2,66,2 span three blocks on each axis, the 3×3×3 that the
                // load message reports.
                type("/buildprint select new 0 64 0");
                type("/buildprint select pos2 2 66 2");
                type("/buildprint select save bb_keys");
                waitFor(() -> Files.exists(file));
                type("/buildprint select clear");
            }
            // Loading runs asynchronously, so waitFor ticks until the manager counts a build.
            type("/buildprint place load bb_keys.litematic");
            waitFor(() -> SchematicManager.count() > 0);
        }
        // Every call unhides all builds, targets build 1 and shows it, since an earlier test may
        // have hidden it or changed the target.
        LoadedSchematic.setAllHidden(false);
        type("/buildprint place target 1");
        LoadedSchematic s = EditorController.targetBlueprint();
        s.setVisible(true);
        return s;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of 20 ms, about three seconds, ticking each round; the final assertTrue
        // fails the test if the condition never held.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Main.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs {@code how} and waits until the named screen is open, then closes it. */
    private static void opens(String screen, Runnable how) {
        how.run();
        try {
            // Matches the simple class name, so tests name screens without importing their
            // classes.
            waitFor(() -> Screens.current() != null && Screens.current().getClass().getSimpleName().equals(screen));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // The screen is closed even on failure so the next test does not begin with it open.
            Screens.open(null);
        }
    }

    @Test
    void BB_J7_openKeyShowsTheMainMenu() {
        opens("BuildprintScreen", () -> press("open"));
    }

    @Test
    void BB_J9_BB_J10_BB_J11_modeKeysToggleAndSave() {
        // The three arrays line up by index: a mode's state check, its key id and the name it
        // prints.
        BooleanSupplier[] on = {DestroyAssist::enabled, Printer::enabled, Excavator::enabled};
        String[] keys = {"destroy", "printer", "excavator"};
        for (int i = 0; i < 3; i++) {
            boolean before = on[i].getAsBoolean();
            // The printed line must name the mode with the state it switched to, e.g. "Printer on"
            // when it was off.
            assertTrue(press(keys[i]).contains(new String[] {"Easy destroy", "Printer", "Excavator"}[i] + (before ? " off" : " on")));
            assertEquals(!before, on[i].getAsBoolean(), keys[i]);
            // The second press puts each mode back where it began.
            press(keys[i]);
            assertEquals(before, on[i].getAsBoolean(), keys[i]);
        }
    }

    @Test
    void BB_J13_keepKeyAsksToAimAtAGhost() {
        // With nothing aimed at, the keep key asks the player to aim at a build's block.
        assertTrue(press("keep").contains("Aim at a block of a build"));
    }

    @Test
    void BB_J14_showFilterKeyCyclesTheFocusedBuild() throws Exception {
        LoadedSchematic s = build();
        var before = s.showFilter();
        press("show_filter");
        // One press must move the show filter to a different value.
        assertNotEquals(before, s.showFilter());
    }

    @Test
    void BB_J15_BB_J16_layersAndSliceKeys() throws Exception {
        LoadedSchematic s = build();
        boolean on = s.sliceEnabled();
        // layers toggles slicing; with the level at 0, slice_up turns slicing on and raises it to
        // 1, slice_down lowers it back to 0, and slicing is turned off at the end.
        press("layers");
        assertEquals(!on, s.sliceEnabled());
        s.setSliceLevel(0);
        press("slice_up");
        assertTrue(s.sliceEnabled());
        assertEquals(1, s.sliceLevel());
        press("slice_down");
        assertEquals(0, s.sliceLevel());
        s.setSliceEnabled(false);
    }

    @Test
    void BB_J18_hudKeyCyclesTheStatusPanel() {
        var before = BuildStatusHud.PANEL.mode();
        assertTrue(press("hud").contains("Build status: "));
        assertNotEquals(before, BuildStatusHud.PANEL.mode());
    }

    @Test
    void BB_J20_hideAllKeyHidesAndShowsEveryBuild() {
        boolean before = LoadedSchematic.allHidden();
        press("hide_all");
        assertEquals(!before, LoadedSchematic.allHidden());
        press("hide_all");
        assertEquals(before, LoadedSchematic.allHidden());
    }

    @Test
    void BB_J21_BB_J44_hideHereKeyTogglesTheBuildAroundThePlayer() throws Exception {
        LoadedSchematic s = build();
        // Moving the build to 100,64,100 puts the player outside it, so hide_here refuses; "place
        // here" then moves it around the player.
        type("/buildprint place at 100 64 100");
        assertEquals(100, s.placement().originX);
        assertTrue(press("hide_here").contains("You aren't inside a build"));
        assertTrue(type("/buildprint place here").contains("Moved "));
        // Two presses inside the build hide it and then show it again.
        press("hide_here");
        assertTrue(!s.isShownByUser());
        press("hide_here");
        assertTrue(s.isShownByUser());
    }

    @Test
    void BB_J22_focusKeyWithEmptyHandAsksToHoldAnItem() throws Exception {
        build();
        var inventory = net.minecraft.client.Minecraft.getInstance().player.getInventory();
        inventory.setItem(inventory.getSelectedSlot(), net.minecraft.world.item.ItemStack.EMPTY);   // what earlier tests left in hand
        assertTrue(press("focus_held").contains("Hold a block from "));
    }

    @Test
    void BB_J23_materialsKeyAndCommand() throws Exception {
        build();
        // The materials list opens both from the key and from the command.
        opens("MaterialListScreen", () -> press("materials"));
        opens("MaterialListScreen", () -> type("/buildprint materials"));
        LoadedSchematic.setAllHidden(true);
        try {
            // With every build hidden, the key finds no build near the player and asks them to
            // stand near one.
            assertTrue(press("materials").contains("Stand in or near a build first"));
        } finally {
            LoadedSchematic.setAllHidden(false);
        }
    }

    @Test
    void BB_J25_helpPages() {
        // The bare command prints a help index naming every topic; the loop's failure message is
        // the missing topic.
        String top = type("/buildprint");
        for (String t : new String[] {"Getting started", "Materials", "Editor", "Selection", "Placing builds", "Servers", "Debugging"})
            assertTrue(top.contains(t), t);
        assertTrue(type("/buildprint help materials").contains("gather"));
        assertTrue(type("/buildprintdebug").contains("profiler"));
    }

    @Test
    void BB_J26_BB_J29_BB_J30_screensFromChat() {
        opens("SettingsScreen", () -> type("/buildprint config"));
        opens("ServerRulesScreen", () -> type("/buildprint rules"));
        opens("SyncScreen", () -> type("/buildprint sessions"));
    }

    @Test
    void BB_J27_resetRestoresTheDefaults() {
        // The default printerRange comes from a fresh BuildprintConfig; changing it by one and
        // resetting must bring it back.
        int range = new BuildprintConfig().printerRange;
        ConfigManager.get().printerRange = range + 1;
        type("/buildprint reset");
        assertEquals(range, ConfigManager.get().printerRange);
    }

    @Test
    void BB_J31_undoWithNothingPastedRefuses() {
        // With nothing pasted, undo refuses with a chat line.
        assertTrue(type("/buildprint undo").contains("Nothing to undo"));
    }

    @Test
    void BB_J32_BB_J33_BB_J34_editorByCommand() {
        type("/buildprint editor open");
        try {
            assertTrue(EditorMode.isActive());
            // freecam is null when the free camera is off; two camera commands toggle it and
            // return it to where it began.
            boolean free = EditorMode.freecam() != null;
            type("/buildprint editor camera");
            assertEquals(!free, EditorMode.freecam() != null);
            type("/buildprint editor camera");
            assertEquals(free, EditorMode.freecam() != null);
            type("/buildprint editor tool select");
            // The tool command selects by name, here the SELECT tool.
            assertEquals(EditorTool.SELECT, EditorController.tool());
        } finally {
            type("/buildprint editor close");
        }
        assertTrue(!EditorMode.isActive());
    }

    @Test
    void BB_J35_BB_J37_BB_J38_BB_J39_BB_J40_regionsByCommand() {
        // The editor's selection set is read after each command below.
        SelectionSet sel = EditorMode.selection();
        type("/buildprint select clear");
        type("/buildprint select new 0 64 0");
        type("/buildprint select pos2 2 65 2");
        // A box from y 64 to 65 grown one up reaches 66; the max covers whichever corner holds the
        // top.
        type("/buildprint select grow 1 up");
        assertEquals(66, Math.max(sel.active().cornerA().getY(), sel.active().cornerB().getY()));
        // A new box makes two regions; region next then leaves the first one, index 0, active.
        type("/buildprint select new 5 64 5");
        assertEquals(2, sel.size());
        type("/buildprint select region next");
        assertEquals(0, sel.activeIndex());
        String list = type("/buildprint select list");
        // Each listed region contains " to " once, so splitting with limit -1 gives one more piece
        // than there are regions.
        assertEquals(2, list.split(" to ", -1).length - 1, list);
        type("/buildprint select delete");
        assertEquals(1, sel.size());
        type("/buildprint select clear");
        assertTrue(sel.isEmpty());
    }

    @Test
    void BB_J42_BB_J43_BB_J45_loadTargetTurnAndFlip() throws Exception {
        LoadedSchematic s = build();
        assertNotNull(s);
        assertTrue(type("/buildprint place list").contains("← target"));
        int deg = s.placement().rotation.degrees();
        boolean flipped = s.placement().flipped;
        type("/buildprint place rotate 180");
        // The turn adds 180 modulo 360, so 270 becomes 90.
        assertEquals((deg + 180) % 360, s.placement().rotation.degrees());
        type("/buildprint place flip");
        assertEquals(!flipped, s.placement().flipped);
        // Targeting a number with no build refuses with a chat line.
        assertTrue(type("/buildprint place target 9").contains("No loaded build called "));
    }

    @Test
    void BB_J42_theLoadedLineGivesTheBlockCountAndSize() throws Exception {
        build();
        int before = SchematicManager.count();
        StringBuilder said = new StringBuilder(type("/buildprint place load bb_keys.litematic"));
        // The load message may come on a later tick, so output from up to 150 empty ticks is
        // appended until the count grows.
        for (int i = 0; i < 150 && SchematicManager.count() == before; i++) {
            Thread.sleep(20);
            said.append(printed(() -> {}));
        }
        // The newest build, the one with the highest id, is removed again so the loaded count is
        // unchanged for other tests.
        SchematicManager.remove(SchematicManager.snapshot().stream().mapToInt(LoadedSchematic::id).max().orElse(-1));
        // (?s) lets .* span the captured lines; the regex accepts any block count but requires the
        // 3×3×3 size.
        assertTrue(said.toString().matches("(?s).*Loaded bb_keys\\.litematic: \\d+ blocks, 3×3×3.*"), said.toString());
    }

    @Test
    void BB_J47_debugReportNamesTheBuilds() throws Exception {
        LoadedSchematic s = build();
        assertTrue(type("/buildprintdebug report").contains(" files to the game log, between "));
        // The diagnostic report must quote the target build's display name.
        assertTrue(DiagnosticReport.lines().stream().anyMatch(l -> l.contains("\"" + s.displayName() + "\"")),
                DiagnosticReport.lines().toString());
    }

    @Test
    void BB_J74_gatherWithNothingOwedSaysSo() throws Exception {
        build();
        // With nothing owed, gather answers with a line about what there is to gather.
        assertTrue(type("/buildprint gather").contains("to gather"));
    }

    @Test
    void BB_J28_BB_J111_reportAndOnboardingScreens() {
        opens("ReportScreen", () -> type("/buildprint report"));
        opens("OnboardingScreen", () -> type("/buildprint onboarding"));
    }

    @Test
    void BB_J46_alignStartsAndStops() throws Exception {
        LoadedSchematic s = build();
        type("/buildprint place align");
        // align starts a fit search for the target build; stopping it removes the search.
        assertNotNull(AutoAlignService.activeFor(s.id()));
        assertTrue(type("/buildprint place align stop").contains("Stopped finding a fit"));
        assertEquals(null, AutoAlignService.activeFor(s.id()));
    }

    @Test
    void BB_J91_pasteRefusedOutsideCreative() throws Exception {
        LoadedSchematic s = build();
        // In this game the player is not in creative, so paste refuses with a chat line and
        // PasteService stays idle.
        assertTrue(printed(() -> PasteService.paste(s)).contains("Pasting needs creative mode"));
        assertTrue(!PasteService.busy());
    }

    @Test
    void BB_J94_BB_J95_serverPolicyBlocksAndCaps() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two feature entries, printer and an unknown name, both flagged false, then the shorts 2
        // and 3, a note with a leading formatting code, and 100; the assertions below read 2 as
        // the blocks-per-tick cap, 3 as the range cap and 100 as the paste limit.
        out.writeByte(2);
        out.writeShort(2);
        out.writeUTF("printer");
        out.writeBoolean(false);
        out.writeUTF("no_such_feature");
        out.writeBoolean(false);
        out.writeShort(2);
        out.writeShort(3);
        out.writeUTF("\u00a7cbe nice");
        out.writeInt(100);
        try {
            String said = printed(() -> PolicyRules.receive(bytes.toByteArray()));
            // Receiving the policy prints one announcement naming what is off, what is limited and
            // the server's note.
            assertTrue(said.contains("This server turns off ") && said.contains(" and limits ") && said.contains("Server note: "), said);
            // A second, minimal payload arrives before the checks, which still expect the first
            // payload's block and caps.
            PolicyRules.receive(new byte[] {2, 0});
            // The printer key is refused by the policy and the printer stays off.
            assertTrue(press("printer").contains("The server doesn't allow "));
            assertTrue(!Printer.enabled());
            // The caps clamp the asked value: a range of 10 becomes 3 and 5 blocks per tick become
            // 2.
            assertEquals(3, PolicyRules.printerRange(10));
            assertEquals(2, PolicyRules.printerBlocksPerTick(5));
            assertEquals(100, PolicyRules.pasteMaxBlocks());
            // The note is kept without its leading formatting code.
            assertEquals("be nice", PolicyRules.current().message());
        } finally {
            PolicyRules.reset();
        }
        // After reset in finally, the printer is allowed again.
        assertTrue(PolicyRules.allows(PolicyFeature.PRINTER));
    }

    @Test
    void BB_J98_placeHintWire() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(PlaceHintWire.encode(1, -2, 3, "minecraft:stone")));
        // encode writes a leading byte of 1, three ints and a UTF string; reading -1 afterwards
        // shows nothing else follows.
        assertEquals(1, in.readUnsignedByte());
        assertEquals(List.of(1, -2, 3, "minecraft:stone"), List.of(in.readInt(), in.readInt(), in.readInt(), in.readUTF()));
        assertEquals(-1, in.read());
    }

    @Test
    void BB_J113_quickActionsRunTheirJobs() {
        assertEquals(17, BuildprintQuickActions.entries().size());
        boolean hidden = LoadedSchematic.allHidden();
        // entry returns the quick action, whose run gives a Runnable that is then run; the toggle
        // is put back afterwards.
        BuildprintQuickActions.entry("buildprint:hide_all").run().run();
        assertEquals(!hidden, LoadedSchematic.allHidden());
        LoadedSchematic.setAllHidden(hidden);
    }

    @Test
    void BB_J36_magicPickByCommand() throws Exception {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        BlockPos a = new BlockPos(0, 70, 0), b = a.above();
        SelectionSet sel = EditorMode.selection();
        type("/buildprint select clear");
        // Two oak planks at y 70 and 71 form one connected shape for the magic pick.
        level.setBlock(a, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        level.setBlock(b, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        try {
            type("/buildprint select magic 0 70 0");
            // The pick runs asynchronously, so waitFor ticks until a region exists; it must span y
            // 70 to 71.
            waitFor(() -> !sel.isEmpty());
            assertEquals(List.of(70, 71), List.of(Math.min(sel.active().cornerA().getY(), sel.active().cornerB().getY()),
                    Math.max(sel.active().cornerA().getY(), sel.active().cornerB().getY())));
        } finally {
            // The planks are removed and the selection cleared even when the checks fail.
            level.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
            type("/buildprint select clear");
        }
    }

    @Test
    void BB_J71_buildEventsReachListenersAndDropAThrowingOne() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        List<Object> got = new java.util.ArrayList<>();
        int[] thrown = {0};
        BuildEvents.listen("bb_throws", e -> {
            // The first listener counts its calls and always throws.
            thrown[0]++;
            throw new IllegalStateException("listener fault");
        });
        BuildEvents.listen("bb_keeps", e -> got.add(e.get("type") + " " + e.get("block") + " " + e.get("by")));
        try {
            BuildEvents.placed(mc, new BlockPos(1, 64, 1), Blocks.STONE.defaultBlockState(), "hand");
            Main.tick(1);
            BuildEvents.broken(mc, new BlockPos(1, 64, 1), Blocks.STONE.defaultBlockState(), "hand");
            // Breaking air reaches no listener, so bb_keeps hears two events, and the throwing
            // listener runs only once: after its throw it gets none of the later events.
            BuildEvents.broken(mc, new BlockPos(1, 64, 1), Blocks.AIR.defaultBlockState(), "hand");
            Main.tick(1);
            assertEquals(List.of("placed minecraft:stone hand", "broken minecraft:stone hand"), got);
            assertEquals(1, thrown[0]);
        } finally {
            // Both listeners are removed by name in finally; the throwing one must also come off
            // if the assertions fail.
            BuildEvents.unlisten("bb_throws");
            BuildEvents.unlisten("bb_keeps");
        }
    }

    @Test
    void BB_J76_materialChecklistKeepsOneGatheringListAndDropsEmptyOnes() throws Exception {
        // gatherFor keeps a single gathering list: switching to bb:b replaces bb:a.
        MaterialChecks.gatherFor("bb:a");
        MaterialChecks.of("bb:b").done.add("raw|minecraft:stone");
        MaterialChecks.gatherFor("bb:b");
        assertEquals("bb:b", MaterialChecks.gathering());
        String saved = Files.readString(BuildprintPaths.root().resolve("material_checks.json"));
        // The saved checklist keeps bb:b's done entry and no longer names bb:a, which had nothing
        // done.
        assertTrue(saved.contains("raw|minecraft:stone") && !saved.contains("bb:a"), saved);
        // Clears the done entry and stops gathering so no checklist remains for later tests.
        MaterialChecks.of("bb:b").done.clear();
        MaterialChecks.gatherFor(null);
    }

    @Test
    void BB_J97_inviteFramesRejectBadCodes() throws Exception {
        java.util.UUID me = java.util.UUID.randomUUID();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The invite frame is a byte of 1, the sender's UUID as two longs, then the name, the code
        // and the title as UTF strings.
        out.writeByte(1);
        out.writeLong(me.getMostSignificantBits());
        out.writeLong(me.getLeastSignificantBits());
        out.writeUTF("Alex");
        out.writeUTF("ab-12");
        out.writeUTF("Tower");
        assertEquals(new InviteWire.Invited(me, "Alex", "ab-12", "Tower"), InviteWire.decodeInvited(bytes.toByteArray()));
        byte[] bad = bytes.toByteArray();
        // "Tower" takes 2 length bytes and 5 characters, so index length - 8 is the "2" ending
        // "ab-12"; a space there must make decoding throw.
        bad[bad.length - 8] = ' '; // the code's last character
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> InviteWire.decodeInvited(bad));
        // encode refuses a code containing spaces with IllegalArgumentException.
        org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class, () -> InviteWire.encode(me, "no spaces", "t"));
    }

    @Test
    void BB_J50_toolsByNumberAndStep() {
        type("/buildprint editor open");
        try {
            var keyed = ToolRegistry.keyed();
            // Number 2 picks the second keyed tool, index 1; a number past the end is refused and
            // keeps the current slot.
            assertTrue(EditorController.selectToolByNumber(2));
            assertEquals(keyed.get(1), EditorController.activeSlot());
            assertTrue(!EditorController.selectToolByNumber(keyed.size() + 1));
            assertEquals(keyed.get(1), EditorController.activeSlot());
            // stepTool(1) moves the active slot away from the second tool.
            EditorController.stepTool(1);
            assertNotEquals(keyed.get(1), EditorController.activeSlot());
        } finally {
            type("/buildprint editor close");
        }
    }

    @Test
    void BB_J69_completionVerdictAndAnnouncement() throws Exception {
        var none = new EntityStatus.Counts(0, 0, 0, 0, 0);
        assertEquals(null, BuildCompletion.verdict(100, 60, 0, 5, 10, 0, none));
        assertEquals(BuildCompletion.Done.NO, BuildCompletion.verdict(100, 99, 1, 0, 0, 0, none));
        // This pair differs only by one moved from the fifth argument to the fourth, and the
        // verdict flips from NO to CHANGED at that point.
        assertEquals(BuildCompletion.Done.NO, BuildCompletion.verdict(100, 40, 0, 51, 9, 0, none));
        assertEquals(BuildCompletion.Done.CHANGED, BuildCompletion.verdict(100, 40, 0, 50, 10, 0, none));
        assertEquals(BuildCompletion.Done.CHANGED, BuildCompletion.verdict(100, 100, 0, 0, 0, 1, none));
        // With these entity counts the verdict is null even though the block arguments match the
        // finished case.
        assertEquals(null, BuildCompletion.verdict(100, 100, 0, 0, 0, 0, new EntityStatus.Counts(1, 0, 0, 0, 1)));
        // withItems turns a finished verdict into NO when the last argument is 1.
        assertEquals(BuildCompletion.Done.NO, BuildCompletion.withItems(BuildCompletion.verdict(100, 100, 0, 0, 0, 0, none), 1));
        LoadedSchematic s = build();
        // Announcing a finished build prints a chat line and hides the build; it is shown again
        // afterwards.
        assertTrue(printed(() -> BuildCompletion.announceNow(s)).contains(" is finished, every block right!"));
        assertTrue(!s.isShownByUser());
        s.setVisible(true);
    }

    @Test
    void BB_J93_pasteMethodCyclesThroughTheAvailableOnesBackToAuto() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Starting from "auto", each cycle must pick the next available backend in order, and one
        // more cycle returns to "auto" and its automatic backend.
        ConfigManager.get().pasteMethod = "auto";
        var ways = PasteService.availableBackends(mc);
        assertTrue(!ways.isEmpty());
        for (var way : ways) {
            PasteService.cycleMethod(mc);
            assertEquals(way, PasteService.backend(mc));
        }
        PasteService.cycleMethod(mc);
        assertEquals("auto", ConfigManager.get().pasteMethod);
        assertEquals(PasteService.autoBackend(mc), PasteService.backend(mc));
    }

    @Test
    void BB_J72_lowFpsLowersDetailThenHidesTheNearestBuild() throws Exception {
        var mc = net.minecraft.client.Minecraft.getInstance();
        LoadedSchematic s = build();
        ConfigManager.get().autoUnloadOnLag = true;
        ConfigManager.get().hideBuildsOnLag = true;
        // An fps of 10 counts as lag for the performance guardian.
        mc.fps = 10;
        try {
            Main.tick(1);
            // One low tick lowers detail to tier 1 but hides nothing yet.
            assertEquals(1, PerformanceGuardian.detailTier());
            Main.tick(1);
            assertTrue(s.isShownByUser(), "a single dip hides nothing");
            // After about 1.6 seconds more of low fps, the nearest build is hidden with a chat
            // line.
            Thread.sleep(1600);
            assertTrue(printed(() -> {}).contains(" was hidden to keep the game smooth"));
            assertTrue(!s.isShownByUser());
        } finally {
            // fps, visibility and both lag settings go back to their defaults and the guardian is
            // reset.
            mc.fps = 60;
            s.setVisible(true);
            BuildprintConfig d = new BuildprintConfig();
            ConfigManager.get().autoUnloadOnLag = d.autoUnloadOnLag;
            ConfigManager.get().hideBuildsOnLag = d.hideBuildsOnLag;
            PerformanceGuardian.reset();
        }
    }

    @Test
    void BB_J79_unknownBlocksAreOfferedASwap() {
        com.brivezo.schematic.model.Schematic m = new com.brivezo.schematic.model.Schematic(2, 1, 1);
        m.blocks().set(0, 0, 0, com.brivezo.schematic.model.BlockStateRef.parse("minecraft:stone"));
        LoadedSchematic l = SchematicManager.add("Known", m, new com.brivezo.schematic.Placement(500, 64, 500));
        try {
            // A build made only of known blocks makes offer print nothing.
            assertEquals("", printed(() -> ModdedBlocksPrompt.offer(l)));
            m.blocks().set(1, 0, 0, com.brivezo.schematic.model.BlockStateRef.parse("somemod:polished_stone"));
            // One block from an uninstalled namespace makes offer print a line about missing
            // kinds.
            assertTrue(printed(() -> ModdedBlocksPrompt.offer(l)).contains(" kinds from other mods aren't installed here"));
        } finally {
            SchematicManager.remove(l.id());
        }
        // readable drops the namespace, treats underscores and slashes as word breaks, collapses
        // the double underscore and capitalises each word, giving "Big Red Slab".
        assertEquals("Big Red Slab", ModdedBlocksPrompt.readable("mod:big__red/slab"));
    }

    @Test
    void BB_J4_BB_J5_leavingResetsTheSessionAndJoiningStartsClean() throws Exception {
        // No builds saved, so the next tick after leaving restores none.
        SchematicManager.clear();
        PlacementPersistence.saveCurrent();
        type("/buildprint select new 0 64 0");
        type("/buildprint editor open");
        LoadedSchematic.setAllHidden(true);
        // Posting LoggingOut on the event bus must close the editor, clear the selection and
        // unhide builds.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(!EditorMode.isActive());
        assertTrue(EditorMode.selection().isEmpty());
        assertTrue(!LoadedSchematic.allHidden());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A policy payload with a leading byte of 1 and a shorter layout: a short of 0, an int of
        // 0 and a note.
        out.writeByte(1);
        out.writeShort(0);
        out.writeInt(0);
        out.writeUTF("note");
        PolicyRules.receive(bytes.toByteArray());
        assertTrue(PolicyRules.hasAnything());
        // LoggingIn clears whatever policy the last session left.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        assertTrue(!PolicyRules.hasAnything());
        // Two ticks let the session restart run with no builds saved.
        Main.tick(2);
    }

    @Test
    void BB_J54_moveToolNudgesTheTargetUpAndDown() throws Exception {
        LoadedSchematic s = build();
        type("/buildprint editor open");
        try {
            int y = s.placement().originY;
            EditorController.setTool(EditorTool.SELECT);
            // Only the MOVE tool takes the page keys; under SELECT the key is not consumed.
            assertTrue(!EditorController.onNudgeKey(Keys.KEY_PAGEUP), "only MOVE takes the key");
            EditorController.setTool(EditorTool.MOVE);
            assertTrue(EditorController.onNudgeKey(Keys.KEY_PAGEUP));
            // Page up raises the target's origin by one, and page down lowers it back.
            assertEquals(y + 1, s.placement().originY);
            EditorController.onNudgeKey(Keys.KEY_PAGEDOWN);
            assertEquals(y, s.placement().originY);
        } finally {
            type("/buildprint editor close");
        }
    }

    @Test
    void BB_J87_containerContentsCountAsWantedMaterials() {
        var m = new com.brivezo.schematic.model.Schematic(1, 1, 1);
        // A single chest whose block entity holds 5 stone in slot 3.
        m.blocks().set(0, 0, 0, com.brivezo.schematic.model.BlockStateRef.parse("minecraft:chest[facing=north,type=single]"));
        var item = new net.minecraft.nbt.CompoundTag();
        item.putByte("Slot", (byte) 3);
        item.putString("id", "minecraft:stone");
        item.putInt("count", 5);
        var items = new net.minecraft.nbt.ListTag();
        items.add(item);
        var nbt = new net.minecraft.nbt.CompoundTag();
        nbt.put("Items", items);
        m.blockEntities().add(new com.brivezo.schematic.model.BlockEntityData(0, 0, 0, nbt));
        var got = com.brivezo.client.contents.ContainerMaterials.of(m, net.minecraft.client.Minecraft.getInstance().level, false);
        assertEquals(List.of("minecraft:stone"), List.copyOf(got.keySet()));
        // The stone entry's first value is the 5 stacked in the chest; its second is 0 here.
        assertEquals(List.of(5, 0), List.of(got.get("minecraft:stone")[0], got.get("minecraft:stone")[1]));
    }

    @Test
    void BB_J86_doubleChestHalvesListTheRightHalfFirstFromEitherSide() {
        var chest = Blocks.CHEST.defaultBlockState();
        BlockPos at = new BlockPos(4, 64, 4);
        // From the left half, halves lists the other half first and the given position second.
        BlockPos[] fromLeft = ContainerTargets.halves(at, chest.setValue(ChestBlock.TYPE, ChestType.LEFT));
        assertEquals(at, fromLeft[1]);
        assertNotEquals(at, fromLeft[0]);
        // From that other half, marked as the right half, halves gives the same order.
        assertEquals(List.of(fromLeft), List.of(ContainerTargets.halves(fromLeft[0], chest.setValue(ChestBlock.TYPE, ChestType.RIGHT))));
        // A single chest lists only its own position.
        assertEquals(List.of(at), List.of(ContainerTargets.halves(at, chest)));
    }

    @Test
    void BB_J89_entityRulesSnapFacingAndLimitPaintingTries() {
        // 350 and 10 lie 20 degrees apart across the wrap and count as the same facing; 0 and 40
        // do not; -180 and 180 are the same direction.
        assertTrue(EntityRules.sameFacing(350f, 10f));
        assertTrue(!EntityRules.sameFacing(0f, 40f));
        assertTrue(EntityRules.sameFacing(-180f, 180f));
        // Each of eight yaws from -180 to 135 in 45 degree steps must round-trip through placeLook
        // and placedFrom to the same facing.
        for (float yaw = -180f; yaw < 180f; yaw += 45f)
            assertTrue(EntityRules.sameFacing(yaw, EntityRules.placedFrom(EntityRules.placeLook(yaw))), "stand facing " + yaw);
        // A painting is retried while fewer than PAINTING_TRIES attempts have been made; at the
        // limit, or with these other flags, it gives up.
        assertEquals(EntityRules.PaintingNext.AGAIN, EntityRules.painting(false, true, EntityRules.PAINTING_TRIES - 1));
        assertEquals(EntityRules.PaintingNext.GIVE_UP, EntityRules.painting(false, true, EntityRules.PAINTING_TRIES));
        assertEquals(EntityRules.PaintingNext.GIVE_UP, EntityRules.painting(false, false, 0));
    }

    @Test
    void BB_J78_rawRecipesLeadBackToRawMaterials() {
        // Planks lead back to logs, and a slab comes from planks, one in giving two out.
        assertEquals("minecraft:oak_log", RawRecipes.of("minecraft:oak_planks").from());
        assertEquals(List.of("minecraft:oak_planks", 1, 2), List.of(RawRecipes.of("minecraft:oak_slab").from(),
                RawRecipes.of("minecraft:oak_slab").in(), RawRecipes.of("minecraft:oak_slab").out()));
        // A raw material such as stone has no recipe step and answers null.
        assertEquals(null, RawRecipes.of("minecraft:stone"), "a raw material has no step");
    }

    @Test
    void BB_J110_startRegistersTheLocalAndMarketplaceSources() {
        // The start registers exactly two schematic sources, in this order, by their labels.
        assertEquals(List.of("Open file…", "Marketplace"),
                SchematicSourceRegistry.all().stream().map(x -> x.label().getString()).toList());
    }
}
