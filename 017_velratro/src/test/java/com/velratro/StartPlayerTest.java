package com.velratro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Velratro's modules that read the player's state, items and the game's own lists, as the start reaches them: the
 * start's main class in a JVM of its own (StartInputTest.start), fed commands, keys and clicks.
 */
class StartPlayerTest {
    static Path gameDir;
    static String out;

    @BeforeAll
    static void run() throws Exception {
        gameDir = Files.createTempDirectory("vr-player");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/velratro.json"), "{\"modules\": {\"itemoverlay\": {\"enabled\": true}, "
            + "\"slotcooldowns\": {\"enabled\": true}, \"macehelper\": {\"enabled\": true}, \"itemswap\": {\"enabled\": true}, "
            + "\"autorespawn\": {\"enabled\": true}, \"freelook\": {\"enabled\": true}, \"arrownametag\": {\"enabled\": true}, "
            + "\"watermark\": {\"enabled\": true, \"settings\": {\"coords\": true, \"nick\": false}}}}");
        out = StartInputTest.start(gameDir, Path.of("target/vr-player.log"), List.of("tick 2", "frame", "click left \"Skip tour\"",
            "key key.keyboard.escape", "wait 600", "frame", "click left \"Настройки\"", "wait 600", "frame", "click left \"Ресурс-паки\"",
            "wait 600", "frame", "frame", "click left \"Открыть папку паков\"", "wait 300", "frame", "key key.keyboard.escape",
            "wait 600", "frame",
            "/give @s ender_pearl 5", "/give @s totem_of_undying 2", "tick 5", "frame",
            "/item replace entity @s weapon.mainhand with mace", "tick 30", "frame", "click left 240 135", "frame",
            "/item replace entity @s weapon.offhand with totem_of_undying", "key key.keyboard.v", "frame",
            "/kill", "tick 5", "wait 2100", "tick 1",
            "/effect give @s instant_damage", "/effect give @s instant_damage", "/effect give @s instant_damage",
            "/effect give @s instant_health 1", "/effect give @s instant_damage 1 2", "tick 5", "wait 2100", "tick 2",
            "/tp @s 0.5 -60 0.5 0 0", "key key.keyboard.w 20", "frame", "key key.keyboard.w+key.keyboard.left.control 20", "frame",
            "key key.keyboard.escape", "wait 600", "frame", "/tp @s 0.5 -60 0.5 0 0", "click left \"Back to Game\"",
            "click left \"Вернуться в игру\"", "click left 240 135", "move 390 135", "frame", "key key.keyboard.w 10", "frame",
            "/tp @s 0.5 -60 0.5 0 0", "key key.keyboard.left.alt", "move 240 135", "frame", "key key.keyboard.w 10", "frame",
            "/item replace entity @s hotbar.4 with mace", "/item replace entity @s hotbar.5 with stone", "/tp @s 0.5 -60 0.5 0 60",
            "key key.keyboard.6", "frame", "click right 200 100", "/clear @s stone 0",
            "/item replace entity @s weapon.mainhand with bow", "/tp @s 0.5 -60 0.5 0 -10", "press right", "tick 20", "release right", "tick 1",
            "frame", "tick 30", "frame",
            "/tp @s 0.5 -36 0.5", "tick 40"));
    }

    /** What the start printed from this input line (its n-th one) to the next line. */
    static String from(String line, int n) {
        int i = -1;
        for (int k = 0; k < n; k++) {
            i = out.indexOf("\n> " + line + "\n", i + 1);
            assertTrue(i >= 0, line + " not read:\n" + out);
        }
        int end = out.indexOf("\n> ", i + 3);
        return out.substring(i, end < 0 ? out.length() : end);
    }

    static void holds(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part + " not in:\n" + text);
    }

    /** VR-J33: the item overlay recounts as the player ages: the pearls and totems given. */
    @Test
    void VR_J33_itemOverlayCountsTheGivenItems() {
        holds(from("frame", 8), "[frame] 2\n[frame] 0\n[frame] 0\n[frame] 5\n");
    }

    /** VR-J39: a mace in the main hand is the game's mace: the helper shows its charge, which a swing starts again (1 of its 33 ticks). */
    @Test
    void VR_J39_maceHelperShowsForTheHeldMace() {
        holds(from("frame", 9), "[frame] Заряжена");
        holds(from("frame", 10), "[frame] 3%");
    }

    /** VR-J86: with the interaction manager there, V tries the swap and tells what the offhand lacks. */
    @Test
    void VR_J86_itemSwapKeyTellsWhatIsMissing() {
        holds(from("frame", 11), "Во второй руке нет выбранной сферы или талисмана");
    }

    /** VR-J92: after its delay the auto respawn asks the server to respawn the dead player; the death screens close. */
    @Test
    void VR_J92_autoRespawnRespawnsTheDeadPlayer() {
        holds(from("/kill", 1), "[chat] [screen] DeathScreen");
        holds(from("tick 1", 1), "[chat] [screen] closed");
    }

    /** VR-J15: the packs screen's button opens the game folder's resourcepacks folder (made when missing). */
    @Test
    void VR_J15_packsScreenOpensTheResourcepacksFolder() {
        holds(from("frame", 5), "[frame] Открыть папку паков");
        assertTrue(!from("frame", 6).contains("Не удалось открыть папку"), from("frame", 6));
        assertTrue(Files.isDirectory(gameDir.resolve("resourcepacks")));
    }

    /** VR-J44: damage and healing change the health by the game's amounts (20, 14, 8, 2, 10), so it runs low before the death. */
    @Test
    void VR_J44_healthFollowsDamageAndHealing() {
        assertTrue(!from("/effect give @s instant_damage", 3).contains("killed"), out);
        holds(from("/effect give @s instant_damage 1 2", 1), "[chat] Dev was killed by magic", "[chat] [screen] DeathScreen");
    }

    /** VR-J97: the grabbed mouse turns the player (150 GUI pixels right: 90 degrees, so W walks west), but not the first
     *  move after a screen closed (the click at the centre); held Left Alt's free look takes the turn. */
    @Test
    void VR_J97_mouseTurnsThePlayerButNotInFreeLook() {
        holds(from("click left \"Вернуться в игру\"", 1), "[chat] [screen] closed");
        holds(from("frame", 16), "[frame] XYZ -2 -60 0\n");
        holds(from("frame", 18), "[frame] XYZ 0 -60 2\n");
    }

    /** VR-J39 with the hotbar keys: 6 selects the stone in place of the first slot's mace (the helper is gone), and the server places it. */
    @Test
    void VR_J39_hotbarKeysSelectTheSlotOnBothSides() {
        assertTrue(!from("frame", 19).contains("[frame] Заряжена"), from("frame", 19));
        holds(from("/clear @s stone 0", 1), "[chat] No items were found on player Dev");
    }

    /** VR-J61: a bow drawn for 20 ticks and released shoots the player's arrow, named while it flies; landed, it is not. */
    @Test
    void VR_J61_releasedBowShootsAnArrowThatLands() {
        holds(from("frame", 20), "[frame] Dev");
        assertTrue(!from("frame", 21).contains("[frame] Dev"), from("frame", 21));
    }

    /** VR-J81: W moves the player 0.216 blocks a tick, Ctrl sprints 1.3 times as fast; a fall of 24 blocks is deadly. */
    @Test
    void VR_J81_movementKeysMoveThePlayer() {
        holds(from("frame", 12), "[frame] XYZ 0 -60 4\n");
        holds(from("frame", 13), "[frame] XYZ 0 -60 10\n");
        holds(from("tick 40", 1), "[chat] Dev fell from a high place");
    }
}
