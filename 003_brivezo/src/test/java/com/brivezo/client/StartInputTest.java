package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The window's part through the start's input lines: the start itself (both loaders' games and the mods from the
 * mixin-applying loader) in a JVM of its own, fed the keys, clicks, scrolls and typing a player gives.
 */
class StartInputTest {
    static Path gameDir;
    static String out;
    /** A backend stand-in already serving, as another start's: the start uses it. */
    static backend.BackendServer backend;

    @BeforeAll
    static void run() throws Exception {
        gameDir = Files.createTempDirectory("bb-start");
        List<String> lines = new ArrayList<>(List.of("tick 20", "frame", "click left \"Skip tour\"",
                // W walks the player, but not while the editor's free camera holds it
                "/tp @s 0.5 -60 0.5 0 0", "/buildprint editor open", "tick 2", "key key.keyboard.w 20", "/buildprint editor close",
                "key key.keyboard.w 20", "/tp @s ~ ~ ~",
                "/buildprint editor open", "tick 2", "key key.buildprint.editor_card", "frame",
                "key key.keyboard.left.control", "scroll 1", "key key.keyboard.c",
                "scroll -1", "frame", "/buildprint editor close",
                // drag-placing: a row's ghosts aimed one after another while the right button is held
                "/fill -40 -60 2 -36 -60 2 minecraft:stone", "/buildprint select pos1 -40 -60 2", "/buildprint select pos2 -36 -60 2",
                "/buildprint select save row", "tick 200", "/fill -40 -60 2 -36 -60 2 minecraft:air", "/buildprint select clear",
                "/tp @s -40 -60 2", "/buildprint place load row.litematic", "wait 1500", "tick 100", "/give Dev minecraft:stone 10",
                "key key.buildprint.assist", "/tp @s -39.5 -57 2.5 0 90", "tick 1", "press right", "tick 5", "/tp @s -38.5 -57 2.5 0 90",
                "tick 5", "/tp @s -37.5 -57 2.5 0 90", "tick 5", "release right", "/tp @s -36.5 -57 2.5 0 90", "tick 5",
                "/clear Dev minecraft:stone", "key key.buildprint.assist", "/tp @s 0.5 -60 0.5 0 0",
                "/buildprint config", "tick 1", "frame", "click left \"Build Assist\"", "frame", "click left 400 87", "frame",
                "click left \"Presets\"", "scroll -20 300 150", "frame", "click left \"Save current\"",
                "key key.keyboard.left.control+key.keyboard.a", "type Night build", "key key.keyboard.enter", "click left \"Done\"",
                "/setblock 1 -60 1 minecraft:stone", "/setblock 1 -59 1 minecraft:oak_planks", "/buildprint select pos1 0 -60 0",
                "/buildprint select pos2 2 -59 2", "/buildprint select save hut", "tick 200", "/fill 1 -60 1 1 -59 1 minecraft:air",
                "/buildprint place load hut.litematic", "wait 1500", "tick 100", "frame", "tick 100", "frame", "/give Dev minecraft:stone 5",
                "/give Dev minecraft:oak_planks 5", "key key.buildprint.printer", "tick 40", "frame", "tick 40", "frame", "tick 40",
                "/clear Dev minecraft:stone 0", "/clear Dev minecraft:oak_planks 0", "/setblock 1 -59 1 minecraft:air",
                // the resize tool: a box's corner picked, then its x arrow held and dragged 2 blocks out by turning
                "/buildprint select pos1 0 -60 3", "/buildprint select pos2 2 -58 5", "/buildprint editor open", "tick 2",
                "/buildprint editor tool resize", "/tp @s 0.5 -60 0.5 11.31 32.433", "tick 1", "frame", "press left", "release left",
                "frame", "/tp @s 0.5 -60 0.5 13.496 32.215", "tick 1", "frame", "press left", "frame", "/tp @s 0.5 -60 0.5 45 24.617",
                "tick 1", "frame", "release left", "/buildprint select list", "/buildprint editor close",
                "/buildprintdebug profiler on", "/setblock 20 -60 0 minecraft:chest", "/buildprint select pos1 20 -60 0",
                "/buildprint select pos2 20 -60 0", "/buildprint select save box", "tick 200", "/setblock 20 -60 0 minecraft:air",
                "/tp @s 20 -60 0", "/buildprint place load box.litematic", "tick 100", "frame", "wait 300", "frame", "wait 300", "frame",
                "/buildprintdebug profiler off", "key key.buildprint.open", "tick 2", "wait 500", "frame", "click left 50 154", "tick 2",
                "frame", "wait 500", "frame", "wait 500", "frame", "frame", "scroll -5 300 200", "frame", "move 419 140", "frame", "click left 419 140",
                "frame", "click left \"Cancel\"", "frame", "click left \"My files\"", "tick 5", "wait 500", "frame", "click left \"hut\"", "tick 20", "wait 500",
                "tick 2", "frame", "move 94 220", "frame", "click left 94 220", "tick 5", "frame", "click left \"Take pictures\""));
        for (int i = 0; i < 30; i++) lines.addAll(List.of("frame", "tick 2", "wait 50"));
        out = start(gameDir, lines.toArray(new String[0]));
    }

    /** Runs the start in the game folder with these input lines; what it printed. */
    static String start(Path gameDir, String... lines) throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(WindowInputTest.folder(Path.of(e)));
        Path log = Path.of("target/bb-start.log");
        if (backend == null) backend = new backend.BackendServer(0);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhost.gameDir=" + gameDir,
                "-Dhost.backend=" + backend.port(), "-cp", String.join(File.pathSeparator, cp), "net.minecraft.client.main.Main")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String printed = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, printed);
        return printed;
    }

    /** What the start printed for the n-th (from 1) input line that is this one, up to the next line. */
    static String after(String line, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) at = out.indexOf("\n> " + line + "\n", at + 1);
        assertTrue(at >= 0, line + " not read:\n" + out);
        int end = out.indexOf("\n> ", at + 1);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    /** What the start printed from the first input line that is from to the first one after it that is to. */
    static String between(String from, String to) {
        int at = out.indexOf("\n> " + from + "\n"), end = out.indexOf("\n> " + to + "\n", at);
        assertTrue(at >= 0 && end > at, from + " … " + to + " not read:\n" + out);
        return out.substring(at, end);
    }

    static void saw(String line, int n, String part) {
        assertTrue(after(line, n).contains(part), line + " printed:\n" + after(line, n));
    }

    /** The count of changed settings the settings screen's title bar shows. */
    static int changed(String frame) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) settings? changed").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** A start whose backend port already serves the backend stand-in uses it (a second start joins the first's sessions). */
    @Test
    void startUsesTheBackendAlreadyRunning() {
        assertTrue(out.contains("[host]   backend stand-in already running on " + backend.base() + "; using it"), out);
    }

    /** BB-J53: a button held by a press line over frames drags the resize tool's arrow: the box grows by 2 on x. */
    @Test
    void BB_J53_resizeArrowDraggedWithTheButtonHeld() {
        saw("/buildprint select list", 1, "-2, -60, 3 to 2, -58, 5 (5×3×3, 45 blocks)");
    }

    /** BB-J24: with the right button held, each ghost aimed in turn is placed (one a tick at most), none after the release. */
    @Test
    void BB_J24_heldRightButtonPlacesEachAimedGhost() {
        saw("/clear Dev minecraft:stone", 1, "[chat] Removed 7 item");
    }

    /** TR-J65: the walkthrough that opens at the first join is left by a click on its Skip button. */
    @Test
    void TR_J65_walkthroughLeftByClick() {
        saw("frame", 1, "[frame] Skip tour");
        saw("click left \"Skip tour\"", 1, "[chat] BuildPrint tour closed.");
    }

    /** TR-J38: the editor's free camera swaps a blank input in, so the movement keys no longer move the player. */
    @Test
    void TR_J38_editorsFreeCameraHoldsThePlayer() {
        // 20 ticks of W walk 4.317 blocks; the 20 with the editor open walk none
        saw("/tp @s ~ ~ ~", 1, "[chat] Teleported Dev to 0.500000, -60.000000, 4.817000");
    }

    /** BB-J19, BB-J33: the editor's keys reach it through the keyboard handler, from a mapping's name and a physical key. */
    @Test
    void BB_J19_J33_editorKeysFromKeyLines() {
        saw("frame", 2, "Hide this card");
        saw("key key.keyboard.c", 1, "[chat] [action bar] Walking camera");
    }

    /** TR-J12: a key held by a key line stays down over the next mouse line: Ctrl (InputConstants' held keys) + wheel. */
    @Test
    void TR_J12_ctrlHeldOverTheWheelSetsTheCameraSpeed() {
        saw("scroll 1", 1, "[chat] [action bar] Camera speed ×");
    }

    /** BB-J60: the scroll line turns the wheel through the mouse handler, which steps the editor's tool. */
    @Test
    void BB_J60_wheelStepsTheToolFromAScrollLine() {
        saw("frame", 3, "Magic");
    }

    /** UI-J1: a settings row's switch flipped by a click, saved when the screen is left with Done. */
    @Test
    void UI_J1_settingsRowChangedByClickAndSaved() throws Exception {
        assertTrue(changed(after("frame", 6)) == changed(after("frame", 5)) + 1, after("frame", 6));
        assertTrue(Files.readString(gameDir.resolve("config/buildprint/config.json")).contains("\"assistDragPlace\": false"));
    }

    /** UI-J10, UI-J11: Save current… asks for a name, typed into its field, and Enter saves the preset. */
    @Test
    void UI_J10_J11_presetSavedUnderATypedName() throws Exception {
        saw("click left \"Save current\"", 1, "[chat] [screen] PresetNameDialog \"Save preset\"");
        assertTrue(Files.readString(gameDir.resolve("config/buildprint/config.presets.json")).contains("\"name\": \"Night build\""));
    }

    /** BA-J40: with no screen open the mouse is grabbed, so the printer places the missing block. */
    @Test
    void BA_J40_printerPlacesWithTheMouseGrabbed() {
        String printing = out.substring(out.indexOf("\n> key key.buildprint.printer\n"));
        assertTrue(printing.contains("[chat] [BuildPrint] hut is finished, every block right!"), printing);
    }

    /** BA-J54, BA-J55: a loaded build's ghost is drawn (its blocks' models make quads), and so is its missing chest. */
    @Test
    void BA_J54_J55_ghostAndMissingChestAreDrawn() {
        String frames = between("/buildprint place load box.litematic", "/buildprintdebug profiler off");
        assertTrue(frames.matches("(?s).*ghost\\.drawCalls [1-9].*"), frames);
        assertTrue(frames.matches("(?s).*entities\\.blockEntitiesDrawn [1-9].*"), frames);
    }

    /** BA-J4: the menu's 3D preview of the selected build is drawn by its picture-in-picture renderer and completes. */
    @Test
    void BA_J4_menuPreviewCompletes() {
        String frames = between("click left 50 154", "scroll -5 300 200");
        assertTrue(frames.contains("Making preview…"), frames);
        assertFalse(frames.substring(frames.lastIndexOf("\n> frame\n")).contains("Making preview…"), frames);
    }

    /** BA-J5: the screen is drawn with the mouse where the move line put it, so the Show button's settings icon opens its dialog. */
    @Test
    void BA_J5_hoveredSettingsIconOpensTheShowDialog() {
        saw("click left 419 140", 1, "[chat] [screen] ShowCustomScreen \"Custom Show\"");
    }

    /** BA-J19, BC-J48: Publish's Take pictures draws the build's preview and takes its four pictures for the listing. */
    @Test
    void BA_J19_listingPicturesAreTaken() {
        saw("click left 94 220", 1, "[chat] [screen] PublishScreen");
        assertTrue(out.substring(out.indexOf("\n> click left \"Take pictures\"\n")).contains("[frame] 4 pictures taken"), out);
    }

    /**
     * BA-J40: the printer's clicks are used on the server too, each with the hotbar slot the printer selected (the
     * set-carried-item packet): its world holds both kinds of printed block, its player gave one of five of each.
     */
    @Test
    void BA_J40_printedBlocksStandInTheServersWorld() {
        saw("/clear Dev minecraft:stone 0", 1, "[chat] Found 4 matching item(s) on player Dev");
        saw("/clear Dev minecraft:oak_planks 0", 1, "[chat] Found 4 matching item(s) on player Dev");
        saw("/setblock 1 -59 1 minecraft:air", 1, "[chat] Changed the block at 1, -59, 1");
    }
}
