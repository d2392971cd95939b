/*
 * Opens the mod's menus and dialogs as their callers do, draws them into a 480×270 extractor,
 * clicks their widgets by translated label, then waits on game ticks for the outcome. client sets
 * up the test backend and a player. drawn returns the text lines Host recorded during one extract,
 * click finds a widget by its label, and waitFor polls while running ticks and tasks. Cases that
 * need the marketplace backend are skipped unless the API base is local, and cases that need ticks
 * driven call started first. After each case, the build in l and any open screen are cleared.
 */
package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.client.render.PreviewCapture;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.migration.MigrationManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.ui.Screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Host;
import net.minecraft.client.resources.language.I18n;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The menus and dialogs, opened as their callers open them, drawn and clicked. */
class MenuJobsTest {
    /**
     * The build a case loaded, if any; close removes it.
     */
    LoadedSchematic l;

    static Minecraft client() {
        // Starts the test backend and mod init before the game is touched.
        BuildprintTestAccess.backend();
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        // A level and player are made only if none exists yet, so cases share one.
        if (mc.player == null) {
            mc.level = new net.minecraft.client.multiplayer.ClientLevel();
            mc.player = new net.minecraft.client.player.LocalPlayer(mc.level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Dev"),
                    new net.minecraft.client.multiplayer.ClientPacketListener(mc.level));
        }
        return mc;
    }

    static List<String> drawn() {
        // The first take discards anything drawn before, so the second take returns only this
        // extract's lines.
        Host.takeDrawn();
        // Draws with the mouse at 0,0 and a partial tick of 0.
        Screens.current().extractRenderState(new GuiGraphicsExtractor(480, 270), 0, 0, 0f);
        return Host.takeDrawn();
    }

    /** Clicks the open screen's widget labelled with the English text of the key {@code label}. */
    static void click(String label) {
        for (var c : Screens.current().children()) {
            // Matches the English text of the key; the first matching child wins.
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(I18n.get(label))) {
                // Presses mouse button 0 two pixels inside the widget's top-left corner.
                Screens.current().mouseClicked(new MouseButtonEvent(w.getX() + 2, w.getY() + 2, new MouseButtonInfo(0, 0)), false);
                return;
            }
        }
        // A missing label fails with the drawn lines, showing what was on screen.
        throw new AssertionError(label + " not on " + drawn());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. Each round also runs queued tasks and one game
        // tick, through which results arrive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Minecraft.getInstance().runTasks();
            net.minecraft.client.main.Main.tick(1);
        }
        // On timeout the message is the drawn lines, or "no screen" when none is open.
        assertTrue(done.getAsBoolean(), () -> Screens.current() == null ? "no screen" : drawn().toString());
    }

    LoadedSchematic load() {
        client();
        // A 1×2×1 column with stone set only at the bottom.
        Schematic s = new Schematic(1, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        // Named "Pillar" and placed at 700, 64, 700; kept in l for cleanup.
        return l = SchematicManager.add("Pillar", s, new Placement(700, 64, 700));
    }

    /** The menu opens on the pane it was last closed on; each case opens it as a fresh game does, on the loaded builds. */
    @BeforeEach
    @SuppressWarnings({"unchecked", "rawtypes"})
    void firstPane() throws Exception {
        java.lang.reflect.Field last = BuildprintScreen.class.getDeclaredField("lastPane");
        last.setAccessible(true);
        // The enum type is only reachable through the field, so the raw Class cast lets
        // Enum.valueOf pick LOADED.
        last.set(null, Enum.valueOf((Class) last.getType(), "LOADED"));
    }

    @AfterEach
    void close() {
        // Opening null closes whatever screen the case left.
        Screens.open(null);
        if (l != null) SchematicManager.remove(l.id());
    }

    @Test
    void BA_J1_J2_menuListsTheLoadedBuildsAndTheLibraryFiles() throws Exception {
        load();
        Path file = SchematicLibrary.rootDir().resolve("ba_menu_hut.litematic");
        Files.createDirectories(file.getParent());
        // Writes the loaded build to the library so the local pane has a file to list.
        assertTrue(SchematicLoader.saveAsLitematic(l.schematic(), file).isPresent());
        Screens.open(new BuildprintScreen(null));
        // The menu opens on the loaded pane, as firstPane set it, so Pillar is drawn at once.
        assertTrue(drawn().stream().anyMatch(d -> d.contains("Pillar")), drawn().toString());
        click("buildprint.tab.local");
        // The library list is polled, since it appears only after a wait.
        waitFor(() -> drawn().stream().anyMatch(d -> d.contains("ba_menu_hut")));
    }

    @Test
    void BA_J3_marketplacePaneListsTheServersBuilds() throws Exception {
        client();
        // Runs only against the local test backend.
        org.junit.jupiter.api.Assumptions.assumeTrue(com.brivezo.marketplace.MarketplaceApi.API_BASE.startsWith("http://127.0.0.1"));
        var item = new backend.Marketplace.Item();
        item.title = "Quartz Tower";
        item.author = "ann";
        item.fileName = "tower.litematic";
        BuildprintTestAccess.backend().marketplace.add(item);
        java.lang.reflect.Field fetched = BuildprintScreen.class.getDeclaredField("marketStartedAt");
        fetched.setAccessible(true);
        fetched.set(null, 0L);   // the pane keeps its results for 30 minutes, maybe fetched by earlier tests before this item
        Screens.open(new BuildprintScreen(null));
        click("buildprint.tab.marketplace");
        // The item's title starts a drawn line once the fetch completes.
        waitFor(() -> drawn().stream().anyMatch(d -> d.startsWith("Quartz")));
    }

    @Test
    void BA_J5_sliceAxisAndCustomShowDialogsSetTheBuild() {
        load();
        LayerAxisScreen.open(null, l, null);
        // Choosing X sets the slice axis and turns slicing on.
        click("buildprint.layers.axis.x");
        assertEquals(SliceAxis.X, l.sliceAxis());
        assertTrue(l.sliceEnabled());
        // EXTRA's state before the dialog, so the check holds whichever way it started.
        boolean extra = l.showKinds().has(ShowKinds.Kind.EXTRA);
        ShowCustomScreen.open(null, l, null);
        click("buildprint.show.custom.extra");
        click("buildprint.show.custom.apply");
        // Toggling EXTRA and applying flips it in the build's custom kinds.
        assertEquals(!extra, l.customKinds().has(ShowKinds.Kind.EXTRA));
    }

    @Test
    void BA_J7_materialShareShowsTheCodeOrTheServersRefusal() throws Exception {
        load();
        org.junit.jupiter.api.Assumptions.assumeTrue(com.brivezo.marketplace.MarketplaceApi.API_BASE.startsWith("http://127.0.0.1"));
        backend.MaterialDesk desk = BuildprintTestAccess.backend().materials;
        // Both answers from the desk: offered true yields a code, false a refusal.
        for (boolean offered : new boolean[] {true, false}) {
            desk.offered = offered;
            try {
                // The build id differs on each pass: "build:ba-true" and "build:ba-false".
                Screens.open(new MaterialShareScreen(null, "build:ba-" + offered, "Pillar", com.brivezo.schematic.compare.DiffCache.onScreen(l), null, false, null));
                click("buildprint.materials.share.list_only");
                // On success a code the desk stored in lists is drawn; on refusal, the failed
                // message up to its first %.
                waitFor(() -> drawn().stream().anyMatch(d -> offered ? desk.lists.keySet().stream().anyMatch(d::contains)
                        : d.startsWith(I18n.get("buildprint.materials.share.failed").split("%")[0])));
            } finally {
                // Reset so later cases find the desk offering.
                desk.offered = true;
            }
        }
    }

    @Test
    void BA_J12_statusMarksPreviewFollowsTheDisplaySetting() {
        client();
        // A fresh config, so only statusDisplay differs between the two draws.
        var config = new com.brivezo.config.BuildprintConfig();
        int[] fills = new int[2];
        for (var mode : List.of(com.brivezo.config.StatusDisplay.OFF, com.brivezo.config.StatusDisplay.TINT)) {
            config.statusDisplay = mode;
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(480, 270);
            SettingPictures.marks(com.telrario.common.ui.ExtractorGfx.of(g), 0, 0, 300, config);
            // fills counts the fill calls on the extractor. The mode at ordinal 0 goes into
            // fills[0], the other into fills[1].
            fills[mode.ordinal() == 0 ? 0 : 1] = g.fills;
        }
        assertEquals(3, fills[1] - fills[0], "one tint over each of the three pictures");
    }

    @Test
    void BA_J13_migrationLaterStopsThePrompt() {
        client();
        Screens.open(new MigrationScreen(null));
        // Choosing later must leave shouldPrompt false.
        click("buildprint.migrate.later");
        assertFalse(MigrationManager.shouldPrompt());
    }

    @Test
    void BA_J15_J16_aBuildIsSharedFromTheStartScreenAndLeftFromTheRemoveScreen() throws Exception {
        client();
        org.junit.jupiter.api.Assumptions.assumeTrue(com.brivezo.marketplace.MarketplaceApi.API_BASE.startsWith("http://127.0.0.1"));
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        Path file = SchematicLibrary.rootDir().resolve("ba_shared.litematic");
        Files.createDirectories(file.getParent());
        assertTrue(SchematicLoader.saveAsLitematic(s, file).isPresent());
        // Added with the saved file's path, at 730, 64, 730.
        l = SchematicManager.add("Shared", s, new Placement(730, 64, 730), file);
        Screens.open(new SyncStartScreen(null, l));
        // Chooses to share files, then confirms.
        click("buildprint.sync.start.files");
        click("buildprint.sync.start.confirm");
        // Done once the sync screen is open and a session owns l.
        waitFor(() -> Screens.current() instanceof SyncScreen && com.brivezo.sync.SyncManager.sessionOwning(l) != null);
        Screens.open(new SyncRemoveScreen(null, l, SyncRemoveScreen.Mode.REMOVE));
        click("buildprint.sync.remove.leave");
        // Leaving ends the session, so sessionOwning returns null.
        assertEquals(null, com.brivezo.sync.SyncManager.sessionOwning(l));
    }

    @Test
    void BA_J17_shareLineOffersTheLinkOnlyWhenThereIsOne() throws Exception {
        client();
        var drained = new java.util.concurrent.CompletableFuture<Void>();
        // Queues a task on the save thread and waits up to 10 s for it. The runTasks call below
        // then prints earlier saves' chat lines before output is captured.
        com.brivezo.schematic.capture.SaveThread.run(() -> drained.complete(null));
        drained.get(10, java.util.concurrent.TimeUnit.SECONDS);
        Minecraft.getInstance().runTasks();   // the chat lines of saves handed in by earlier tests
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captures the chat lines, which the game prints to stdout with a [chat] prefix.
        System.setOut(new PrintStream(out, true));
        try {
            // One share line with a link and one without.
            ShareLines.list("Hut", "AB12", "http://127.0.0.1/s/AB12");
            ShareLines.list("Hut", "AB12", null);
            // Runs the queued tasks while capture is on, so both lines are printed into the
            // buffer.
            Minecraft.getInstance().runTasks();
        } finally {
            System.setOut(was);
        }
        // The code appears as [AB12] inside the list message.
        String line = "[chat] [BuildPrint] " + I18n.get("buildprint.share.chat.list", "Hut", "[AB12]");
        // With a link the line gains copy-link and open buttons; without one it stays bare.
        assertEquals(List.of(line + " [" + I18n.get("buildprint.share.chat.copy_link") + "] [" + I18n.get("buildprint.share.chat.open") + "]",
                line), out.toString().lines().toList());
    }

    @Test
    void BA_J18_publishingABuildAlreadyListedIsStopped() throws Exception {
        load();
        org.junit.jupiter.api.Assumptions.assumeTrue(com.brivezo.marketplace.MarketplaceApi.API_BASE.startsWith("http://127.0.0.1"));
        var item = new backend.Marketplace.Item();
        item.title = "Old Pillar";
        item.author = "bob";
        var file = new java.io.ByteArrayOutputStream();
        new com.brivezo.schematic.format.litematica.LitematicaFormat().write(l.schematic(), file);   // the build as saved
        item.file = file.toByteArray();
        BuildprintTestAccess.backend().marketplace.add(item);   // the site works out the file's content hash itself
        // Publishing under a different file name, pillar.litematic; the screen must still name the
        // listing already holding this content.
        Screens.open(new PublishScreen(null, SchematicLibrary.rootDir().resolve("pillar.litematic"), l.schematic()));
        // The duplicate message names the listed title, "Old Pillar".
        waitFor(() -> String.join(" ", drawn()).contains(I18n.get("buildprint.publish.duplicate_named", "Old Pillar")));
    }

    @Test
    void BA_J19_captureGivesAFullSizePng() throws Exception {
        client();
        AtomicReference<byte[]> png = new AtomicReference<>();
        // A 40×20 region; the callback stores the PNG bytes.
        PreviewCapture.capture(0, 0, 40, 20, png::set);
        // One tick starts the capture, and waitFor keeps ticking until the bytes arrive.
        PreviewCapture.tick();
        waitFor(() -> png.get() != null);
        var image = ImageIO.read(new ByteArrayInputStream(png.get()));
        // The image has the fixed output size, not the 40×20 of the region.
        assertEquals(PreviewCapture.OUT_WIDTH, image.getWidth());
        assertEquals(PreviewCapture.OUT_HEIGHT, image.getHeight());
    }

    static void started() throws Exception {
        // Calls the private static start of the client jobs test by reflection, bringing up the
        // game that these cases need.
        var start = Class.forName("com.brivezo.client.BuildprintClientJobsTest").getDeclaredMethod("start");
        start.setAccessible(true);
        start.invoke(null);
    }

    @Test
    void BA_J20_pasteScreenPastesTheBuildInCreative() throws Exception {
        started();
        Minecraft mc = client();
        load();
        // in survival the greyed-out Paste tells why while hovered
        Screens.open(new PasteScreen(null, l));
        // Finds the Paste button by its label.
        var paste = Screens.current().children().stream().filter(c -> c instanceof AbstractWidget w && w.getMessage().getString().equals(I18n.get("buildprint.paste.action")))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow();
        Host.takeDrawn();
        // Draws with the mouse two pixels inside Paste, so its tooltip shows.
        Screens.current().extractRenderState(new GuiGraphicsExtractor(480, 270), paste.getX() + 2, paste.getY() + 2, 0f);
        // In survival the tooltip names the creative requirement.
        assertTrue(Host.takeDrawn().contains("[tooltip] " + I18n.get("buildprint.paste.refuse.creative")));
        // instabuild is the ability creative grants; it is reset in finally.
        mc.player.getAbilities().instabuild = true;
        try {
            // A fresh screen is opened after the ability changes.
            Screens.open(new PasteScreen(null, l));
            click("buildprint.paste.action");
            // Waits for a result whose translation key starts with the done key.
            waitFor(() -> com.brivezo.client.paste.PasteService.lastResult() != null && com.brivezo.client.paste.PasteService.lastResult().getContents()
                    instanceof net.minecraft.network.chat.contents.TranslatableContents t && t.getKey().startsWith("buildprint.paste.result.done"));
        } finally {
            mc.player.getAbilities().instabuild = false;
        }
    }

    /** TR-J29, TR-J31: the joined server's command tree offers the commands method; their confirmations reach the chat event, which hides them. */
    @Test
    void TR_J29_J31_pasteWithTheServersCommandsHidesTheirFeedback() throws Exception {
        started();
        Minecraft mc = client();
        load();
        mc.player.getAbilities().instabuild = true;
        // Forces the commands paste method; finally sets it back to auto.
        com.brivezo.config.ConfigManager.get().pasteMethod = "commands";
        var at = new net.minecraft.core.BlockPos(700, 64, 700);   // as before any other case pasted there
        mc.level.setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        // The block is cleared on both the client and the integrated server, so the paste changes
        // it and the server's change feedback follows.
        net.minecraft.client.main.MojangGame.server.overworld().setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Screens.open(new PasteScreen(null, l));
            click("buildprint.paste.action");
            // Done once the result text ends in "with Commands".
            waitFor(() -> com.brivezo.client.paste.PasteService.lastResult() != null && com.brivezo.client.paste.PasteService.lastResult().getString().endsWith("with Commands"));
        } finally {
            System.setOut(was);
            mc.player.getAbilities().instabuild = false;
            com.brivezo.config.ConfigManager.get().pasteMethod = "auto";
        }
        // The server's block-changed feedback must reach the host output as chat hidden by a mod.
        assertTrue(out.toString().contains("[host] chat hidden by a mod: Changed the block at 700, 64, 700"), out.toString());
    }

    @Test
    void BA_J21_quickSaveWritesTheSelectionToTheLibrary() throws Exception {
        started(); // the capture runs over client ticks, which the start's game drives
        Minecraft mc = client();
        // One stone inside the selection, so the save has content.
        mc.level.setBlock(new net.minecraft.core.BlockPos(720, 64, 720), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        var set = new com.brivezo.schematic.selection.SelectionSet();
        // A 2×2×2 box from 720, 64, 720 to 721, 65, 721.
        set.add(new com.brivezo.schematic.selection.RegionSelection(new net.minecraft.core.BlockPos(720, 64, 720), new net.minecraft.core.BlockPos(721, 65, 721)));
        Screens.open(new EditorSaveScreen(set));
        Screens.current().children().stream().filter(c -> c instanceof net.minecraft.client.gui.components.EditBox).findFirst()
                .map(c -> (net.minecraft.client.gui.components.EditBox) c).orElseThrow().setValue("ba_saved");
        click("buildprint.save.quick");
        Path file = SchematicLibrary.rootDir().resolve("ba_saved.litematic");
        // The quick save names the file after the box: ba_saved.litematic.
        waitFor(() -> Files.exists(file));
    }

    @Test
    void BA_J22_aHotbarKeyInTheToolPickerChoosesThatTool() throws Exception {
        started();
        var type = Class.forName("com.brivezo.client.BuildprintClientJobsTest").getDeclaredMethod("type", String.class);
        type.setAccessible(true);
        // Opens the editor through the chat command.
        type.invoke(null, "/buildprint editor open");
        try {
            // The second keyed tool, reached by the hotbar key 2.
            var second = (com.brivezo.client.edit.ToolRegistry.BuiltIn) com.brivezo.client.edit.ToolRegistry.keyed().get(1);
            // It must not already be chosen, or the key press would prove nothing.
            org.junit.jupiter.api.Assertions.assertNotEquals(second.tool(), com.brivezo.client.edit.EditorController.tool());
            Screens.open(ToolPickerScreen.byTab());
            // Key code 50 is the 2 key in GLFW's codes.
            Screens.current().keyPressed(new net.minecraft.client.input.KeyEvent(50, 0, 0));
            assertEquals(second.tool(), com.brivezo.client.edit.EditorController.tool());
            // Choosing a tool also closes the picker.
            assertFalse(Screens.current() instanceof ToolPickerScreen);
        } finally {
            // Closes the editor even when an assert fails.
            type.invoke(null, "/buildprint editor close");
        }
    }

    @Test
    void BA_J24_fileCardMetadataIsReadInTheBackground() throws Exception {
        client();
        Schematic s = new Schematic(3, 2, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        // Stone at two opposite corners, so a 3×2×1 box counts 2 blocks.
        s.blocks().set(2, 1, 0, BlockStateRef.parse("minecraft:stone"));
        Path file = SchematicLibrary.rootDir().resolve("ba_meta.litematic");
        Files.createDirectories(file.getParent());
        assertTrue(SchematicLoader.saveAsLitematic(s, file).isPresent());
        // The metadata is read in the background, so ready is polled.
        waitFor(() -> SchematicMetaCache.get(file).ready);
        SchematicMetaCache.Meta m = SchematicMetaCache.get(file);
        // Width 3, height 2, length 1 and a block count of 2.
        assertEquals(List.of(3, 2, 1, 2L), List.of(m.width, m.height, m.length, m.blockCount));
        // A thumbnail is also available for the file.
        assertNotNull(SchematicMetaCache.thumbnail(file));
    }
}
