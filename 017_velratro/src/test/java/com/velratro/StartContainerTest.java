package com.velratro;

import static com.velratro.StartPlayerTest.holds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Velratro's modules that click slots (the interaction manager's slot click), as the start reaches them. */
class StartContainerTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        Path gameDir = Files.createTempDirectory("vr-container");
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/velratro.json"), "{\"modules\": {\"chesttools\": {\"enabled\": true}, "
            + "\"invmanager\": {\"enabled\": true}, \"itemswap\": {\"enabled\": true, \"settings\": {\"firstTalisman\": 8}}}}");
        Files.writeString(gameDir.resolve("config/velratro-inventories.json"), "{\"active\": \"T\", \"list\": [{\"name\": \"T\", \"items\": ["
            + "{\"slot\": 0, \"id\": \"minecraft:dirt\", \"count\": 2, \"name\": \"Dirt\", \"stack\": {\"id\": \"minecraft:dirt\", \"count\": 2}},"
            + "{\"slot\": 1, \"id\": \"minecraft:stone\", \"count\": 5, \"name\": \"Stone\", \"stack\": {\"id\": \"minecraft:stone\", \"count\": 5}}]}]}");
        out = StartInputTest.start(gameDir, Path.of("target/vr-container.log"), List.of("tick 2", "frame", "click left \"Skip tour\"",
            "/setblock 1 -60 1 chest{Items:[{Slot:0b,id:\"minecraft:stone\",count:5},{Slot:1b,id:\"minecraft:dirt\",count:2}]}",
            "/tp @s 1.5 -59 3.5 180 45", "tick 2", "click right 0 0", "frame", "click left \"Взять всё\"",
            "tick 20", "wait 500", "tick 20", "wait 500", "tick 20", "key key.keyboard.escape", "/clear @s dirt 0",
            "key key.keyboard.e", "frame", "click left \"Разложить всё\"", "tick 5", "wait 500", "tick 5", "wait 500", "tick 5", "wait 500", "tick 5", "wait 500", "tick 5", "frame",
            "key key.keyboard.escape", "/clear @s", "/give @s player_head[custom_name=\"Сфера_Ареса\"]",
            "/item replace entity @s weapon.offhand with totem_of_undying[custom_name=\"Талисман_Ярости\"]",
            "key key.keyboard.v", "wait 300", "tick 5", "/item replace entity @s hotbar.0 with stone", "/clear @s player_head 0"));
    }

    /** What the start printed from this input line (its n-th one) to the next line. */
    static String from(String line, int n) {
        int i = -1;
        for (int k = 0; k < n; k++) i = out.indexOf("\n> " + line + "\n", i + 1);
        int end = out.indexOf("\n> ", i + 3);
        return i < 0 ? "" : out.substring(i, end < 0 ? out.length() : end);
    }

    /** VR-J89: "Взять всё" quick-moves the chest's stacks into the player's inventory. */
    @Test
    void VR_J89_takeAllMovesTheChestIntoTheInventory() {
        holds(from("/clear @s dirt 0", 1), "[chat] Found 2 matching item(s) on player Dev");
    }

    /** VR-J88: "Разложить всё" clicks the inventory's stacks into the saved template's places. */
    @Test
    void VR_J88_arrangeAllPutsTheTemplatesPlaces() {
        holds(from("frame", 4), "[frame] Инвентарь собран");
    }

    /** VR-J86: V swaps the named talisman in the off hand for the named sphere in the hotbar. */
    @Test
    void VR_J86_itemSwapPutsTheSphereInTheOffhand() {
        holds(from("/clear @s player_head 0", 1), "[chat] Found 1 matching item(s) on player Dev");
    }
}
