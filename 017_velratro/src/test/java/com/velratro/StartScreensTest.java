package com.velratro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Velratro's menus in place of the game's own screens, as the start reaches them: the start's main class in a JVM of
 * its own, fed input lines (Esc, clicks on drawn text, typing), prints what each frame drew.
 */
class StartScreensTest {
    static Path gameDir;
    static String out;

    @BeforeAll
    static void run() throws Exception {
        int closed;
        try (var socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();   // nothing listens there once it is closed
        }
        gameDir = Files.createTempDirectory("vr-screens");
        out = StartInputTest.start(gameDir, Path.of("target/vr-screens.log"), List.of(
                // stacks to hold and drop, a pearl thrown (its cooldown), the inventory with its recipe book, then the screens
                "/give @s nether_star 2", "/give @s ender_pearl 4", "key key.keyboard.q", "key key.keyboard.2", "click right 200 100",
                "key key.keyboard.1", "tick 2", "key key.inventory", "tick 1", "key key.keyboard.escape",
                "key key.keyboard.escape", "frame", "click left \"Настройки\"", "wait 600", "frame",
                "key key.keyboard.escape", "wait 600", "frame", "frame", "click left \"Сохранить и выйти\"", "frame",
                "click left \"Отключиться\"", "wait 600", "frame", "click left \"Одиночная игра\"", "wait 600", "frame", "frame",
                "move \"World\"", "frame", "click left \"World\"", "frame", "click left \"Играть\"",
                "frame", "tick 1", "frame", "tick 1", "/kill", "frame", "click left \"Respawn\"",
                "key key.keyboard.escape", "frame", "click left \"Сохранить и выйти\"", "frame", "click left \"Отключиться\"", "wait 600",
                "frame", "click left \"Сетевая игра\"", "wait 600", "frame", "frame", "click left \"По адресу\"", "wait 300", "frame",
                "type 127.0.0.1:" + closed, "key key.keyboard.enter", "wait 300", "tick 2", "frame",
                "click left \"Back to Server List\"", "wait 600", "frame", "key key.keyboard.escape"));
    }

    /** What the start printed from this input line (its n-th one) to the next line, or to the end with rest. */
    static String from(String line, int n, boolean rest) {
        int i = -1;
        for (int k = 0; k < n; k++) {
            i = out.indexOf("\n> " + line + "\n", i + 1);
            assertTrue(i >= 0, line + " not read:\n" + out);
        }
        int end = rest ? -1 : out.indexOf("\n> ", i + 3);
        return out.substring(i, end < 0 ? out.length() : end);
    }

    static void holds(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part + " not in:\n" + text);
    }

    /** VR-J17: Esc opens the pause screen, which Velratro re-skins with the vanilla buttons. */
    @Test
    void VR_J17_escShowsTheReskinnedPauseMenu() {
        holds(from("key key.keyboard.escape", 2, false), "[chat] [screen] BlVanillaMenu \"Game Menu\"");
        holds(from("frame", 1, false), "[frame] Пауза\n[frame] Одиночная игра\n[frame] Вернуться в игру\n[frame] Настройки", "[frame] Сохранить и выйти");
    }

    /** VR-J13: the pause menu's options open Velratro's options hub in place of the game's options screen. */
    @Test
    void VR_J13_pauseOptionsOpenTheOptionsHub() {
        holds(from("click left \"Настройки\"", 1, true), "[chat] [screen] BlOptionsScreen", "[frame] Поле зрения\n[frame] 70", "[frame] Ресурс-паки");
    }

    /** VR-J10: the title screen is Velratro's main menu, before the first join and after save and quit. */
    @Test
    void VR_J10_titleScreenIsTheMainMenu() {
        String start = out.substring(0, out.indexOf("single-player game running"));
        // closed by the join (other threads' log lines may come between)
        holds(start.substring(start.indexOf("[chat] [screen] BlMainMenu \"velratro\"")), "[chat] [screen] closed");
        holds(from("click left \"Отключиться\"", 1, true), "[chat] [screen] BlMainMenu", "[frame] Версия 1.0.0\n[frame] Одиночная игра\n[frame] Сетевая игра");
        holds(from("click left \"Отключиться\"", 1, false), "[chat] [screen] TitleScreen \"Title Screen\"");   // both sides leave
        holds(from("key key.keyboard.escape", 5, false), "[chat] [screen] class_442 \"Title Screen\"");   // a menu closed with no world
    }

    /** VR-J11, VR-J19: its world list shows the start's one world; Play opens it behind the game's progress and level
     *  loading screens, which Velratro draws as its loading art, and joins it again. */
    @Test
    void VR_J11_J19_worldListPlaysTheStartsWorldBehindTheLoadingScreens() {
        holds(from("click left \"World\"", 1, true), "[frame] World\n[frame] Выживание", "[frame] Играть");
        holds(from("click left \"Играть\"", 1, true), "[chat] [screen] class_435 \"\"\n> frame\n",
                "[frame] Загрузка мира\n", "[chat] [screen] class_3928 \"Loading terrain...\"\n> frame\n[frame] Загрузка мира\n[frame] Loading terrain...",
                "> tick 1\n[chat] [screen] closed\n> /kill");
    }

    /** VR-J17: a death shows the re-skinned death screen, whose Respawn respawns the player. */
    @Test
    void VR_J17_deathScreenIsReskinnedAndRespawns() {
        holds(from("/kill", 1, false), "[chat] [screen] BlVanillaMenu \"You Died!\"");
        holds(from("/kill", 1, true), "[frame] You Died!\n[frame] Respawn\n[frame] Title Screen");
        holds(from("click left \"Respawn\"", 1, false), "[chat] [screen] closed");
    }

    /** VR-J12, VR-J18: from the server list, a server that cannot be reached ends in the disconnect screen, re-skinned with its reason. */
    @Test
    void VR_J12_J18_unreachableServerShowsTheDisconnectScreen() {
        holds(from("key key.keyboard.enter", 1, true), "[chat] [screen] class_412 \"Connecting to the server...\"",
                "[chat] [screen] BlErrorScreen \"Failed to connect to the server\"", "[frame] Connection refused\n[frame] Переподключиться\n[frame] Back to Server List");
    }

    /** In this run every mixin of Velratro's config applies (Mixin's export names it in a class it changed), and none fails. */
    @Test
    void everyVelratroMixinAppliesInTheStart() throws Exception {
        assertTrue(!out.contains("not applied"), out);
        Set<String> left = new TreeSet<>();
        try (var in = StartScreensTest.class.getResourceAsStream("/velratro.mixins.json")) {
            var config = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            config.getAsJsonArray("client").forEach(m -> left.add(m.getAsString()));
        }
        try (var files = Files.walk(gameDir.resolve(".mixin.out"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher m = Pattern.compile("com[./]velratro[./]mixin[./]([A-Za-z0-9$]+)").matcher(Files.readString(f, StandardCharsets.ISO_8859_1));
                while (m.find()) left.remove(m.group(1));
            }
        }
        assertTrue(left.isEmpty(), "not applied in the run: " + left);
    }
}
