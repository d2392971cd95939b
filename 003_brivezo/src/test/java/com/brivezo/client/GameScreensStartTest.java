package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The game's own screens as the start reaches them, with the project's mods in a JVM of their own fed input lines: the
 * pause menu (with BuildPrint's button while its editor is open), the death screen's Respawn, the title screen (with
 * TelraRio's crash prompt) and its Quit.
 */
class GameScreensStartTest {
    static String out;
    static Path dir;

    @BeforeAll
    static void run() throws Exception {
        dir = Files.createTempDirectory("bb-screens");
        // a crash of BuildPrint written after TelraRio's last look at the crash reports
        Files.createDirectories(dir.resolve("config/telrario"));
        Files.writeString(dir.resolve("config/telrario/report.json"), "{\"lastCrashCheck\": " + (System.currentTimeMillis() - 60_000) + "}");
        Files.writeString(Files.createDirectories(dir.resolve("crash-reports")).resolve("crash-1.txt"),
                "---- Minecraft Crash Report ----\njava.lang.NullPointerException\n\tat com.brivezo.client.BuildprintClient.tick(BuildprintClient.java:1)\n");
        out = StartInputTest.start(dir, "tick", "frame", "click left \"Skip tour\"",
                "key key.keyboard.escape", "frame", "/buildprint editor open", "click left \"Options...\"", "frame",
                "click left \"Done\"", "frame", "click left \"Leave Editor\"",
                "/kill", "frame", "click left \"Respawn\"", "/give @s stone 3",
                "key key.keyboard.escape", "frame", "click left \"Save and Quit to Title\"", "frame",
                "click left \"Not now\"", "frame", "click left \"Singleplayer\"", "key key.keyboard.escape", "frame",
                "click left \"Singleplayer\"", "frame", "click left \"Play Selected World\"", "/clear @s stone 0",
                "/setblock 2 -60 0 chest{Items:[{Slot:0b,id:\"minecraft:stone\",count:5}]}", "/setblock 3 -60 0 stone_bricks",
                "/buildprint select pos1 2 -60 0", "/buildprint select pos2 3 -60 0", "/buildprint select save box", "tick 100", "wait 2000",
                "/buildprint select clear", "/tp @s 2 -60 0", "/buildprint place load box.litematic", "tick 100", "wait 1000", "tick 20",
                "/item replace block 2 -60 0 container.0 with dirt 2", "/tp @s 2.5 -60 2.5 180 30", "tick 25", "frame",
                "click right 0 0", "tick 2", "frame", "key key.keyboard.escape",
                "/setblock 3 -60 0 air", "/buildprint gather", "/setblock 0 -60 3 crafting_table", "/tp @s 0.5 -60 5.5 180 45",
                "tick 20", "click right 0 0", "frame", "key key.keyboard.escape",
                "key key.keyboard.escape", "frame", "click left \"Save and Quit to Title\"", "frame", "click left \"Quit Game\"",
                "chat after the quit");
    }

    /** What the start printed from this input line (its first one) to the next, or to the end with rest. */
    static String from(String line, boolean rest) {
        int i = out.indexOf("\n> " + line + "\n");
        assertTrue(i >= 0, line + " not read:\n" + out);
        int end = rest ? -1 : out.indexOf("\n> ", i + 3);
        return out.substring(i, end < 0 ? out.length() : end);
    }

    static void holds(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part + " not in:\n" + text);
    }

    /** Esc opens the pause menu; its Options… opens the options screen, whose Done goes back. */
    @Test
    void escOpensThePauseMenuAndItsOptions() {
        holds(from("key key.keyboard.escape", false), "[chat] [screen] PauseScreen \"Game Menu\"");
        holds(from("key key.keyboard.escape", true), "[frame] Back to Game\n[frame] Options...\n[frame] Save and Quit to Title\n");
        holds(from("click left \"Options...\"", true), "[chat] [screen] OptionsScreen \"Options\"",
                "[frame] Language... Controls...\n[frame] Resource Packs...\n[frame] Done");
    }

    /** BC-J84: with the editor open, the pause menu built again holds BuildPrint's Leave Editor, which closes the editor. */
    @Test
    void BC_J84_pauseMenuLeavesTheEditor() {
        holds(from("click left \"Done\"", false), "[chat] [screen] PauseScreen \"Game Menu\"");
        holds(from("click left \"Done\"", true), "[frame] Save and Quit to Title\n[frame] Leave Editor\n");
        holds(from("click left \"Leave Editor\"", false), "[chat] [screen] closed");
    }

    /** A death shows the death screen; its Respawn respawns the player, and the screen closes. */
    @Test
    void deathScreenRespawnsThePlayer() {
        holds(from("/kill", false), "[chat] [screen] DeathScreen \"You Died!\"");
        holds(from("/kill", true), "[frame] You Died!\n[frame] Respawn\n[frame] Title Screen\n[frame] Dev was killed");
        holds(from("click left \"Respawn\"", false), "[chat] [screen] closed");
    }

    /** TR-J80: quitting to the title screen shows it, and TelraRio offers the crash found since its last look there. */
    @Test
    void TR_J80_titleScreenOffersTheCrashReport() {
        holds(from("click left \"Save and Quit to Title\"", false), "[chat] [screen] TitleScreen \"Title Screen\"",
                "[chat] [screen] CrashPromptScreen");
        holds(from("click left \"Not now\"", true), "[chat] [screen] TitleScreen", "[frame] Singleplayer\n[frame] Multiplayer\n[frame] Options... Quit Game");
    }

    /** Save and quit leaves on both sides, into both title screens; joining again keeps the player's items, and a screen closed with no world shows the title screen. */
    @Test
    void leavingAndJoiningAgainKeepThePlayer() {
        holds(from("click left \"Save and Quit to Title\"", false), "[chat] [screen] class_442");
        holds(from("click left \"Play Selected World\"", false), "[chat] [screen] closed", "TelraRio: the host says this is save");
        holds(from("/clear @s stone 0", false), "Found 3 matching item(s) on player Dev");
        holds(from("click left \"Singleplayer\"", true), "> key key.keyboard.escape\n[chat] [screen] TitleScreen \"Title Screen\"");
    }

    /**
     * BB-J81, BB-J82: a chest of a loaded build holding other slots than the build's is judged by the live scan (the
     * server's block entity); BB-J83: opened, its container screen shows the guide; BA-J9: the crafting table's screen
     * shows the card of what it can make for the build.
     */
    @Test
    void BB_J81_J83_BA_J9_containersOfABuildAndTheCraftingCard() throws Exception {
        holds(from("/item replace block 2 -60 0 container.0 with dirt 2", true), "[frame] 1 to fill\n[frame] Contents differ\n[frame] Chest");
        holds(from("click right 0 0", false), "[chat] [screen] ContainerScreen \"Chest\"");
        holds(from("click right 0 0", true), "[frame] Chest\n[frame] 1 wrong\n[frame] Comparator: 1 → 1",
                "[chat] [screen] CraftingScreen \"Crafting\"", "[frame] Craft for box\n[frame] 1 1 Stone Bricks");
        assertTrue(Files.readString(dir.resolve("config/buildprint/containers/sp_new_world.json")).contains("\"matches\":false"));
    }

    /** The title screen's Quit ends the run as the end of input does. */
    @Test
    void quitEndsTheRun() {
        holds(from("click left \"Quit Game\"", false), "[host] game closed");
        assertTrue(!out.contains("> chat after the quit"), out);
    }
}
