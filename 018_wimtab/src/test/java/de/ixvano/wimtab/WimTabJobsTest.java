/*
 * Boots one MojangGame in a temporary game directory, runs 20 ticks and then checks what WimTab
 * produced: config files with their defaults, tab-list and score packets sent to the server
 * player, scores on the client scoreboard and drawn text. Every test shares the game,
 * MojangGame.serverPlayer and its sent-packet list. Tests that need a clean view therefore clear
 * that list or set stats before ticking again.
 */
package de.ixvano.wimtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.stats.Stats;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The WimTab jobs, run through the start as the loader joins them: the mod is found by its descriptor. */
class WimTabJobsTest {
    @TempDir
    static Path gameDir;
    static MojangGame game;

    @BeforeAll
    static void startGame() {
        System.setProperty("host.gameDir", gameDir.toString());
        game = new MojangGame();
        // Registered in Host.GAMES before load, start and join run in that order; the 20 ticks
        // afterwards match the default refreshTicks = 20.
        Host.GAMES.add(game);
        game.load();
        game.start();
        game.join();
        Main.tick(20);
    }

    @Test
    void wtJ1SettingsFileIsWrittenWithDefaults() throws Exception {
        String toml = Files.readString(gameDir.resolve("config/wimtab.toml"));
        assertTrue(toml.contains("text = \"Vanilla Plus - 26.3\""), toml);
        assertTrue(toml.contains("refreshTicks = 20"), toml);
        assertTrue(Files.readString(gameDir.resolve("config/wimtab-client.toml")).contains("scale = 0.75"));
    }

    @Test
    void wtJ2HeaderIsAGradientWithTheLegend() {
        // Picks the last tab-list packet sent; the reduce keeps the later element of each pair.
        ClientboundTabListPacket tab = (ClientboundTabListPacket) MojangGame.serverPlayer.connection.sent.stream()
            .filter(p -> p instanceof ClientboundTabListPacket).reduce((a, b) -> b).orElseThrow();
        // The header's first sibling holds one component per letter, so its first and last entries
        // carry the two gradient ends.
        List<Component> letters = tab.header().getSiblings().get(0).getSiblings();
        assertEquals(0xD9F99D, letters.get(0).getStyle().getColor().getValue());
        assertEquals(0x84CC16, letters.get(letters.size() - 1).getStyle().getColor().getValue());
        assertTrue(letters.get(0).getStyle().isBold());
        assertTrue(tab.header().getString().startsWith("Vanilla Plus - 26.3\nTode  |  Kills  |  Time"), tab.header().getString());
        assertTrue(tab.footer().getString().startsWith("ExampleCraft\nTPS "), tab.footer().getString());
    }

    @Test
    void wtJ3ServerStartResetsWhatWasShown() {
        // A full refresh period, then a cleared list, so one more tick shows nothing is resent
        // while scores are unchanged; after ServerStartedEvent a single tick must send four score
        // packets for Dev.
        Main.tick(20);
        MojangGame.serverPlayer.connection.sent.clear();
        Main.tick(1);
        assertTrue(scorePackets().isEmpty(), "nothing changed, nothing due");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(MojangGame.server));
        Main.tick(1);
        assertEquals(4, scorePackets().stream().filter(p -> p.owner().equals("Dev")).count());
    }

    private static List<ClientboundSetScorePacket> scorePackets() {
        return MojangGame.serverPlayer.connection.sent.stream()
            .filter(p -> p instanceof ClientboundSetScorePacket).map(p -> (ClientboundSetScorePacket) p).toList();
    }

    @Test
    void wtJ4toJ6ScoresReachTheClientScoreboard() {
        MojangGame.serverPlayer.getStats().setValue(null, Stats.CUSTOM.get(Stats.DEATHS), 3);
        MojangGame.serverPlayer.getStats().setValue(null, Stats.CUSTOM.get(Stats.MOB_KILLS), 5);
        // 20 × 60 × 125 = 150000 ticks is 125 minutes at 20 ticks a second; the row shows 2 h, the
        // whole hours of 125 minutes.
        MojangGame.serverPlayer.getStats().setValue(null, Stats.CUSTOM.get(Stats.PLAY_TIME), 20 * 60 * 125);
        Main.tick(20);
        Scoreboard sb = Minecraft.getInstance().level.getScoreboard();
        assertEquals("wimtab", sb.getDisplayObjective(DisplaySlot.LIST).getName());
        ScoreHolder dev = ScoreHolder.forNameOnly("Dev");
        assertEquals(3, sb.getPlayerScoreInfo(dev, sb.getObjective("wimtab_deaths")).value());
        assertEquals(0, sb.getPlayerScoreInfo(dev, sb.getObjective("wimtab_kills")).value(), "PLAYERS mode counts no mobs");
        assertEquals(125, sb.getPlayerScoreInfo(dev, sb.getObjective("wimtab_minutes")).value());
        FixedFormat shown = (FixedFormat) sb.getPlayerScoreInfo(dev, sb.getObjective("wimtab")).numberFormat();
        assertEquals("   3  |  0  |  2 h", shown.value().getString());
        assertNotNull(sb.getPlayerScoreInfo(ScoreHolder.forNameOnly("#tps10"), sb.getObjective(Perf.OBJECTIVE)));
    }

    /** WT-J4: /kill counts the player's death (the game's deaths stat), which reaches the Tode column. */
    @Test
    void wtJ4KillCountsADeath() {
        int before = MojangGame.serverPlayer.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
        // Runs /kill, brings the player back, then 20 ticks later the deaths score must be one
        // higher.
        MojangGame.execute("kill");
        MojangGame.respawnPlayer();
        Main.tick(20);
        Scoreboard sb = Minecraft.getInstance().level.getScoreboard();
        assertEquals(before + 1, sb.getPlayerScoreInfo(ScoreHolder.forNameOnly("Dev"), sb.getObjective("wimtab_deaths")).value());
    }

    /** WT-J6: the server counts the play time each tick, so a minute of ticks shows as a minute in the Time column. */
    @Test
    void wtJ6PlayTimeCountsWithTheServersTicks() {
        MojangGame.serverPlayer.getStats().setValue(null, Stats.CUSTOM.get(Stats.PLAY_TIME), 0);
        // Play time reset to 0, then 1220 ticks: 1200 make one minute and the extra 20 cover a
        // refresh.
        Main.tick(20 * 60 + 20);
        Scoreboard sb = Minecraft.getInstance().level.getScoreboard();
        assertEquals(1, sb.getPlayerScoreInfo(ScoreHolder.forNameOnly("Dev"), sb.getObjective("wimtab_minutes")).value());
    }

    @Test
    void wtJ7PerformanceColoursFollowTheThresholds() {
        // From the expected text: 200 gives TPS 20.0, 450 gives MSPT 45.0, 95 gives CPU 95 %, and
        // 512 and 1024 give RAM 0.5 / 1.0 GB; the two RAM numbers form one part, so five numbers
        // give four parts and four colours.
        List<Perf.Part> parts = Perf.parts(new int[] {200, 450, 95, 512, 1024});
        assertEquals("TPS 20.0 MSPT 45.0 CPU 95 % RAM 0.5 / 1.0 GB",
            parts.stream().map(p -> p.label() + " " + p.value()).collect(Collectors.joining(" ")));
        assertEquals(List.of(0xFF55FF55, 0xFFFFFF55, 0xFFFF5555, 0xFF55FF55), parts.stream().map(Perf.Part::color).toList());
    }

    @Test
    void wtJ9OwnTabListDrawsWhileTheKeyIsHeld() {
        // A frame before the key callback draws nothing; after KEYS runs and one tick, the frame
        // draws the column row at 0, Dev at 2 and the TPS line at 4.
        game.frame();
        assertTrue(Host.takeDrawn().isEmpty(), "no list without the key");
        Host.KEYS.get("key.playerlist").run();
        Main.tick(1);
        game.frame();
        List<String> drawn = Host.takeDrawn();
        assertEquals("Name Tode Kills Time Ping", drawn.get(0));
        assertTrue(drawn.get(2).startsWith("Dev "), drawn.toString());
        assertTrue(drawn.get(4).startsWith("TPS "), drawn.toString());
    }
}
