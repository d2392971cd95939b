package com.velratro;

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
 * Velratro's menus and keys through the start's input lines: the start itself (the game and the mods from the
 * mixin-applying loader) in a JVM of its own, fed the keys and clicks a player gives.
 */
class StartInputTest {
    static Path gameDir;
    static String out;

    @BeforeAll
    static void run() throws Exception {
        gameDir = Files.createTempDirectory("vr-start");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/velratro.json"), "{\"modules\": {\"rucommands\": {\"enabled\": true}, \"safecommands\": {\"enabled\": true}, "
                + "\"targethud\": {\"enabled\": true}}}");
        List<String> lines = new ArrayList<>(List.of("tick 5", "key key.keyboard.right.shift"));
        settle(lines);
        // the Watermark card's switch (second row, left), then the Cosmetics tab and the Emotes card's switch (second row, right)
        lines.addAll(List.of("click left 234 92", "frame", "click left \"Косметика\"", "frame", "click left 370 92", "key key.keyboard.escape"));
        settle(lines);
        lines.addAll(List.of("key key.keyboard.b 3", "frame", "wait 100", "tick 2", "frame",
                "key key.keyboard.left.shift+key.keyboard.tab", "key key.keyboard.escape",
                // the chat screen: the HUD editor's drag of the Watermark (at 0.42, 0.012 of the 480 x 270 GUI), a command typed
                // in the Russian layout, /kill sent twice
                "key key.keyboard.t", "frame", "press left 205 6", "frame", "move 150 60", "frame", "release left",
                "type /пшму @s stone 2", "key key.keyboard.enter", "key key.keyboard.slash", "type kill", "key key.keyboard.enter",
                "tick 1", "frame", "key key.keyboard.slash", "type kill", "key key.keyboard.enter",
                // a zombie summoned in front of the player: the crosshair's target, drawn with its spawn egg
                "/summon zombie 0.5 -60 2.5", "/tp @s 0.5 -60 0.5 0 10", "tick 2", "frame", "click left \"Respawn\"",
                // attacked by hand (1), then with a charged diamond sword (7) three times, 13 ticks apart: dead
                "move 240 135", "frame", "/tp @s 0.5 -60 0.5 0 10", "click left 240 135", "wait 400", "frame", "/item replace entity @s weapon.mainhand with diamond_sword",
                "tick 13", "click left 240 135", "wait 150", "frame", "wait 150", "frame", "tick 13", "click left 240 135", "tick 13",
                "click left 240 135", "frame",
                // a group made on the Group page, then a message sent from the chat screen's group tab
                "key key.keyboard.right.shift"));
        settle(lines);
        lines.add("click left \"Игроки\"");
        settle(lines);
        lines.add("click left \"Group\"");
        settle(lines);
        lines.addAll(List.of("click left \"Создать группу\"", "wait 1500", "tick 20", "key key.keyboard.escape"));
        settle(lines);
        lines.add("key key.keyboard.escape");
        settle(lines);
        lines.addAll(List.of("key key.keyboard.t", "frame", "click left \"Групповой\"", "type hello group", "key key.keyboard.enter",
                "wait 1500", "tick 20", "wait 1500", "tick 20"));
        out = start(gameDir, Path.of("target/vr-start-input.log"), lines);
    }

    /** Runs the start's main class (every module as a folder) in this game folder, fed these input lines; what it printed. */
    static String start(Path gameDir, Path log, List<String> lines) throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) cp.add(StartJobsTest.folder(Path.of(e)));
        ProcessBuilder b = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dwmc.repository=http://127.0.0.1:9", "-Dhost.gameDir=" + gameDir, "-Dmixin.debug.export=true", "-cp", String.join(File.pathSeparator, cp),
                "net.minecraft.client.main.Main");
        b.directory(gameDir.toFile());   // as start.sh runs it (Mixin's export goes to .mixin.out there)
        b.environment().put("WMC_RUNTIME_DIR", gameDir.resolve("wmc-runtime").toString());
        Process p = b.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly().waitFor();
        String printed = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, printed);
        return printed;
    }

    /** Frames with time between them, so the menu's opening or closing animation (on the clock) ends. */
    static void settle(List<String> lines) {
        for (int i = 0; i < 7; i++) lines.addAll(List.of("wait 120", "frame"));
    }

    /** What the start printed for the n-th (from 1) input line that is this one, up to the next line. */
    static String after(String line, int n) {
        int at = -1;
        for (int i = 0; i < n; i++) at = out.indexOf("\n> " + line + "\n", at + 1);
        assertTrue(at >= 0, line + " not read:\n" + out);
        int end = out.indexOf("\n> ", at + 1);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    /** VR-J35: an entity made by /summon is the crosshair's target when the look meets it before a block: the target HUD names
     *  it (its default settings draw the spawn egg); the game's attack takes the held item's damage from its health until it dies. */
    @Test
    void VR_J35_summonedEntityIsTheTarget() {
        assertTrue(after("/summon zombie 0.5 -60 2.5", 1).contains("[chat] Summoned new Zombie"), out);
        assertTrue(after("frame", 23).contains("[frame] Zombie\n[frame] 20.0"), after("frame", 23));
        assertTrue(after("frame", 25).contains("[frame] 19.0"), after("frame", 25));
        assertTrue(after("frame", 27).contains("[frame] 12.0"), after("frame", 27));
        assertTrue(!after("frame", 28).contains("Zombie"), after("frame", 28));
    }

    /** VR-J1: a click on a module card's switch in the menu turns the module on; its HUD element draws at once. */
    @Test
    void VR_J1_menuClickTurnsAModuleOn() throws Exception {
        assertTrue(!after("frame", 7).contains("[frame] FPS 60"), after("frame", 7));
        assertTrue(after("frame", 8).contains("[frame] FPS 60"), after("frame", 8));
        assertTrue(Files.readString(gameDir.resolve("config/velratro.json")).replaceAll("\\s", "").contains("\"watermark\":{\"enabled\":true"));
    }

    /** VR-J76: holding B opens the emote wheel; once B is let go, the wheel's screen tick closes it. */
    @Test
    void VR_J76_emoteWheelClosesByItsTickOnRelease() {
        assertTrue(after("key key.keyboard.b 3", 1).contains("[chat] [screen] EmoteWheel"), out);
        assertTrue(after("frame", 17).contains("Отпустите B"), after("frame", 17));
        assertTrue(!after("frame", 18).contains("Отпустите B"), after("frame", 18));
    }

    /** VR-J27: T opens the chat screen, where the HUD editor drags the Watermark with the button held (onto the 5 px grid). */
    @Test
    void VR_J27_chatScreenEditorDragsTheWatermark() throws Exception {
        assertTrue(after("key key.keyboard.t", 1).contains("[chat] [screen] class_408"), out);
        org.junit.jupiter.api.Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        String config = Files.readString(gameDir.resolve("config/velratro.json")).replaceAll("\\s", "");
        assertTrue(config.contains("\"extra\":{\"hx\":" + 145 / 480.0 + ",\"hy\":" + 55 / 270.0 + "}"), config);
    }

    /** VR-J108, VR-J109: the chat screen's line goes through its send hooks: the Russian layout's command is fixed, /kill needs a second send. */
    @Test
    void VR_J108_J109_commandsTypedIntoTheChatScreen() {
        assertTrue(after("key key.keyboard.enter", 1).contains("[chat] Gave 2 [Stone] to Dev"), out);
        assertTrue(!after("key key.keyboard.enter", 2).contains("killed"), out);
        assertTrue(after("frame", 22).contains("Повторите команду, чтобы отправить: /kill"), out);
        assertTrue(after("key key.keyboard.enter", 3).contains("[chat] Dev was killed"), out);
    }

    /** VR-J111: in a group, the chat screen's group tab sends the line to the group (through the relay), not to the server's chat. */
    @Test
    void VR_J111_groupTabSendsToTheGroup() {
        assertTrue(out.contains("[chat] [Dev] Dev: hello group"), out);
        assertTrue(!out.contains("<Dev> hello group"), out);
    }

    /** VR-J122: Left Shift + Tab at once, from one key line, opens the browser overlay. */
    @Test
    void VR_J122_shiftTabOpensTheBrowserOverlay() {
        assertTrue(after("key key.keyboard.left.shift+key.keyboard.tab", 1).contains("[chat] [screen] BrowserOverlayScreen"), out);
    }
}
