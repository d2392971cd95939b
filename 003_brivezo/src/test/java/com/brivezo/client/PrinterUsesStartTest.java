package com.brivezo.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The printer's uses on blocks through the start: a build whose repeater, cauldron, portal, bone-meal plant, crop and water source
 * need an item or a click (BuildPrint's "Use a water bucket" on), printed with the items the game's rules ask.
 */
class PrinterUsesStartTest {
    static String out;

    @BeforeAll
    static void run() throws Exception {
        Path gameDir = Files.createTempDirectory("bb-uses");
        Files.createDirectories(gameDir.resolve("config/buildprint"));
        Files.writeString(gameDir.resolve("config/buildprint/config.json"), "{\"assistUseWaterBucket\": true}");
        out = StartInputTest.start(gameDir,
                "tick 20",
                "frame",
                "click left \"Skip tour\"",
                "/fill 0 -60 0 7 -60 4 stone",
                "/setblock 1 -59 1 repeater[delay=3]",
                "/setblock 2 -59 1 water_cauldron[level=3]",
                "/fill 4 -59 3 7 -55 3 obsidian",
                "/fill 5 -58 3 6 -56 3 nether_portal[axis=x]",
                "/setblock 1 -60 3 water",
                "/setblock 0 -60 0 dirt",
                "/setblock 0 -59 0 tall_grass[half=lower]",
                "/setblock 0 -58 0 tall_grass[half=upper]",
                "/setblock 3 -60 0 farmland",
                "/setblock 3 -59 0 wheat",
                "/buildprint select pos1 0 -60 0",
                "/buildprint select pos2 7 -55 4",
                "/buildprint select save gadgets",
                "tick 200",
                "/setblock 1 -59 1 repeater",
                "/setblock 2 -59 1 cauldron",
                "/fill 5 -58 3 6 -56 3 air",
                "/setblock 1 -60 3 air",
                "/fill 0 -59 0 0 -58 0 air",
                "/setblock 3 -59 0 air",
                "/buildprint place load gadgets.litematic",
                "wait 1500",
                "tick 100",
                "/give Dev minecraft:water_bucket 2",
                "/give Dev minecraft:flint_and_steel 1",
                "/give Dev minecraft:short_grass 1",
                "/give Dev minecraft:bone_meal 1",
                "/give Dev minecraft:wheat_seeds 1",
                "/tp @s 3.5 -59 1.5 0 30",
                "key key.buildprint.printer",
                "tick 100",
                "/clear Dev minecraft:bucket 0");
    }

    /**
     * BA-J30, J31, J32, J33, J45: the repeater's delay clicked, the cauldron filled from a bucket, the short grass grown with
     * bone meal, the wheat planted from its seeds on farmland, the portal lit with flint and steel and the water poured: the build finishes right, and the two water
     * buckets came back empty.
     */
    @Test
    void BA_J30_J31_J32_J33_J45_printerFinishesWhatNeedsUses() {
        String printing = out.substring(out.indexOf("\n> key key.buildprint.printer\n"));
        assertTrue(printing.contains("[chat] [BuildPrint] gadgets is finished, every block right!"), printing);
        assertTrue(printing.contains("[chat] Found 2 matching item(s) on player Dev"), printing);
    }
}
