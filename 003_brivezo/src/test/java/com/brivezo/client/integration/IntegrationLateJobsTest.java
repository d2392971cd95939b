/*
 * Starts a second JVM that runs Child with a temporary directory on its classpath. That
 * directory's META-INF/neoforge.mods.toml declares axiom, charted, create, sorted and tweakeroo,
 * so the bridges find those mods loaded. Child drives one game through every scenario in a fixed
 * order and prints one result line per scenario, each starting with "BB ". run() reads the child's
 * merged output into out once, before any test. Each test then only checks that a complete
 * expected line appears, and it reports the whole log when that line is absent.
 */
package com.brivezo.client.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.client.ContentsJobsTest;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.contents.ContainerTargets;
import com.brivezo.client.contents.CreateMaterials;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.materials.ChestRequests;
import com.brivezo.client.save.SaveWalk;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.charted.api.ChartedMarkers;
import com.moulberry.axiom.editor.EditorUI;
import com.sorted.api.SortedLookup;
import com.sorted.api.SortedRequests;
import com.telrario.common.ui.Screens;

import fi.dy.masa.tweakeroo.config.FeatureToggle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.MojangGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bridges to optional mods, with Axiom, Charted, Create, Sorted and Tweakeroo loaded (their APIs as test stand-ins).
 * The bridges ask for a mod once, so the game starts with them in a JVM of its own.
 */
class IntegrationLateJobsTest {
    /**
     * The child's full output. run() sets it once and every test reads it.
     */
    static String out;

    @BeforeAll
    static void run() throws Exception {
        // The optional mods, declared by a mod file of their own, as the loader finds them.
        Path mods = Files.createTempDirectory("bb-mods");
        Files.createDirectories(mods.resolve("META-INF"));
        StringBuilder toml = new StringBuilder();
        // Each id becomes its own [[mods]] table with a quoted modId.
        for (String id : new String[] {"axiom", "charted", "create", "sorted", "tweakeroo"}) toml.append("[[mods]]\nmodId=\"").append(id).append("\"\n");
        Files.writeString(mods.resolve("META-INF/neoforge.mods.toml"), toml);
        Path log = mods.resolve("out.txt");
        // Uses the java binary under java.home and this JVM's classpath, with the mods directory
        // placed ahead of it so the child finds the generated toml.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                mods + java.io.File.pathSeparator + System.getProperty("java.class.path"), Child.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The child gets 120 seconds and is killed after that. The log is still read, so the
        // failing assertion shows how far the child got.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) p.destroyForcibly();
        out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(ended, out);
    }

    static void saw(String line) {
        // Requiring a newline on both sides means only a whole line matches, so an expected line
        // does not match the start of a longer one. The first result line Child prints begins with
        // "\n" for this reason.
        assertTrue(out.contains("\nBB " + line + "\n"), out);
    }

    @Test
    void BB_J106_printerWaitsForTweakerooAndHoldsItsTogglesBack() {
        // restock is "null" with the attack key up and "hand_restock" with it held. break-held
        // shows TWEAK_BREAK_REPLACE held back only after breaking() ran.
        saw("tweakeroo waits=true held=true raw=true break-held=false->true restock=null/hand_restock");
    }

    @Test
    void BB_J105_BB_J75_chestRequestGoesToSortedAndTellsWhatWasLeft() {
        // Only the first request reaches Sorted (5 stone). busy flips to false once Sorted reports
        // done, and the report names what was not found.
        saw("chests asked={minecraft:stone=5} busy=true->false said=true one-at-a-time=true");
    }

    @Test
    void BB_J105_awayFromTheIntegratedServerAChestIsJudgedBySortedsCount() {
        // The first read comes from Sorted's count. It stays DIFFERS once the totals match while
        // slot order counts, and turns MATCHED when order is turned off.
        saw("sorted DIFFERS SORTED -> DIFFERS -> MATCHED");
    }

    @Test
    void BB_J102_axiomsEditorRefusesAndClosesOurs() {
        saw("axiom refused=true closed=true");
    }

    @Test
    void BB_J104_createsBlocksAskForWhatCreateSaysTheyAreMadeOf() {
        // Two cogwheels add up to 4 stone in total, and the cogwheel id is listed as replaced.
        saw("create wanted={minecraft:stone=4} replaced=[create:cogwheel]");
    }

    @Test
    void BB_J101_BB_J103_saveWalkMarksTheMissingChunkAndSavesOnceItLoads() {
        saw("walk started=true marked=[1, 0] saved=true unmarked=true");
        saw("walk early=true left=true");
    }

    /**
     * Runs inside the child JVM. Its main method prints the BB lines, and game is shared by the
     * helper methods below.
     */
    public static final class Child {
        static MojangGame game;

        /** Runs a command or ticks, and returns what the game printed. */
        static String said(Runnable what) {
            // System.out is swapped only for the action and one tick and restored in finally even
            // if the action throws. Messages in that window are captured rather than logged, while
            // the BB lines are printed outside it and reach the log.
            PrintStream was = System.out;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            try {
                what.run();
                tick();
            } finally {
                System.setOut(was);
            }
            return bytes.toString(StandardCharsets.UTF_8);
        }

        /**
         * Up to 200 rounds of a 20 ms pause plus a tick, about four seconds. It returns the final
         * check instead of throwing, so a timeout shows up as false in a BB line.
         */
        static boolean waitFor(BooleanSupplier done) {
            for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
                java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
                tick();
            }
            return done.getAsBoolean();
        }

        /** A client tick, which also runs without an integrated server. */
        static void tick() {
            // Each tick runs the game's client tick, then every runnable registered in
            // Host.CLIENT_TICK, then the tasks queued on Minecraft.
            game.clientTick();
            for (Runnable r : Host.CLIENT_TICK) r.run();
            Minecraft.getInstance().runTasks();
        }

        public static void main(String[] args) throws Exception {
            BuildprintTestAccess.backend();
            // The cogwheel block is registered before the game loads, so "create:cogwheel" parses
            // to a real block in the schematic below.
            Registry.register(BuiltInRegistries.BLOCK, "create:cogwheel", new Block(BlockBehaviour.Properties.of()));
            game = new MojangGame();
            Host.GAMES.add(game);
            game.load();
            game.start();
            game.join();
            Main.tick(5);
            Minecraft mc = Minecraft.getInstance();
            Screens.open(null);

            // With printer mode on, the mouse grabbed and Tweakeroo's repair mode on, the first
            // tick should print a waiting message naming Tweakeroo.
            ConfigManager.get().printerMode = true;
            mc.mouseHandler.mouseGrabbed = true;
            FeatureToggle.TWEAK_REPAIR_MODE.setBooleanValue(true);
            boolean waits = said(() -> {}).contains("Waiting: Tweakeroo's ");
            boolean held = TweakerooBridge.heldBack("TWEAK_REPAIR_MODE"), raw = TweakerooBridge.setting("TWEAK_REPAIR_MODE");
            FeatureToggle.TWEAK_REPAIR_MODE.setBooleanValue(false);
            ConfigManager.get().printerMode = false;
            // The value is read before breaking() runs, so the BB line shows the change as
            // "before->after".
            boolean before = TweakerooBridge.heldBack("TWEAK_BREAK_REPLACE");
            TweakerooBridge.breaking();
            // Hand restock only fights the printer while the attack key is held.
            FeatureToggle.TWEAK_HAND_RESTOCK.setBooleanValue(true);
            String idle = TweakerooBridge.printerConflict(mc);
            mc.options.keyAttack.setDown(true);
            // Produces "idle/attack-held". The expected "null/hand_restock" means hand restock
            // conflicts only while the attack key is down.
            String restock = idle + "/" + TweakerooBridge.printerConflict(mc);
            mc.options.keyAttack.setDown(false);
            FeatureToggle.TWEAK_HAND_RESTOCK.setBooleanValue(false);
            System.out.println("\nBB tweakeroo waits=" + waits + " held=" + held + " raw=" + raw
                    + " break-held=" + before + "->" + TweakerooBridge.heldBack("TWEAK_BREAK_REPLACE") + " restock=" + restock);

            // Starts a TAKE of 5 stone. busy is read right away, before any tick.
            ChestRequests.start(ChestRequests.Kind.TAKE, Map.of("minecraft:stone", 5));
            boolean busy = ChestRequests.busy();
            // One request at a time, and none for nothing.
            boolean oneAtATime = said(() -> ChestRequests.start(ChestRequests.Kind.TAKE, Map.of("minecraft:dirt", 1))).contains("Another chest request is still running")
                    && SortedRequests.asked.containsKey("minecraft:stone")
                    && said(() -> ChestRequests.start(ChestRequests.Kind.PUT_AWAY, Map.of())).contains("Nothing to put away");
            // The first tick hands the request over. Sorted then reports 2 of the 5 stone moved
            // and "done", and the next tick inside said() prints the "; not found: " report.
            tick();
            SortedRequests.moved = Map.of("minecraft:stone", 2);
            SortedRequests.result = "done";
            String took = said(() -> {});
            System.out.println("BB chests asked=" + SortedRequests.asked + " busy=" + busy + "->" + ChestRequests.busy()
                    + " said=" + took.contains("; not found: ") + " one-at-a-time=" + oneAtATime);

            EditorUI.active = true;
            // While Axiom's editor is active, the command prints a refusal and our editor stays
            // off.
            boolean refused = said(() -> game.command("/buildprint editor open")).contains("Close Axiom's editor first") && !EditorMode.isActive();
            EditorUI.active = false;
            game.command("/buildprint editor open");
            boolean opened = EditorMode.isActive();
            // Axiom's editor becoming active while ours is open closes ours on the next tick.
            EditorUI.active = true;
            tick();
            EditorUI.active = false;
            System.out.println("BB axiom refused=" + refused + " closed=" + (opened && !EditorMode.isActive()));

            Schematic cogs = new Schematic(2, 1, 1);
            for (int x = 0; x < 2; x++) cogs.blocks().set(x, 0, 0, BlockStateRef.parse("create:cogwheel"));
            var create = CreateMaterials.of(cogs);
            System.out.println("BB create wanted=" + create.wanted() + " replaced=" + create.replaced());

            // Away from the integrated server, a save over a chunk that is not loaded waits for it.
            MojangGame.server = null;
            // There a build's chest is judged by what Sorted counted in it.
            BlockPos at = mc.player.blockPosition().offset(3, 0, 0);
            // The chest build goes 3 blocks east of the player. Flag 3 on setBlock asks for both a
            // block update and a send to clients.
            var built = ContentsJobsTest.chestBuild(at);
            mc.level.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
            // The seenAt values rise through 10_000, 20_000 and 30_000, one step with each change
            // of Sorted's count below.
            SortedLookup.COUNTED.put(at.asLong(), Map.of("minecraft:stone", 2));
            SortedLookup.seenAt = 10_000;
            String dim = mc.level.dimension().identifier().toString();
            var target = ContainerTargets.at(dim, at, Blocks.CHEST.defaultBlockState(), mc.level.registryAccess());
            waitFor(() -> ContainerChecks.stateOf(dim, target) == ContainerChecks.State.DIFFERS);
            // Records both the state and the source the check used, giving "DIFFERS SORTED" in the
            // BB line.
            String judged = ContainerChecks.stateOf(dim, target) + " " + ContainerChecks.sourceOf(dim, target);
            // Right totals prove nothing about where the stone lies; once slot order is not asked for, they match.
            SortedLookup.COUNTED.put(at.asLong(), Map.of("minecraft:stone", 5));
            SortedLookup.seenAt = 20_000;
            // Twenty-one ticks pass before the state is read again, and it is expected to stay
            // DIFFERS while slot order still counts.
            for (int i = 0; i < 21; i++) tick();
            judged += " -> " + ContainerChecks.stateOf(dim, target);
            ConfigManager.get().containerStorageOrder = false;
            SortedLookup.seenAt = 30_000;
            // A new target is built after containerStorageOrder is turned off, and that target is
            // expected to reach MATCHED.
            var unordered = ContainerTargets.at(dim, at, Blocks.CHEST.defaultBlockState(), mc.level.registryAccess());
            waitFor(() -> ContainerChecks.stateOf(dim, unordered) == ContainerChecks.State.MATCHED);
            System.out.println("BB sorted " + judged + " -> " + ContainerChecks.stateOf(dim, unordered));
            SchematicManager.remove(built.id());
            mc.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);

            // The selection runs from x 0 to 17 at z 0 to 1. That covers chunk (0,0) for x 0 to 15
            // and chunk (1,0) for x 16 to 17, and the second of these is marked unloaded.
            var unloaded = mc.level.getChunkSource().unloaded;
            unloaded.add(ChunkPos.asLong(1, 0));
            Path file = SchematicLibrary.rootDir().resolve("walk.litematic");
            game.command("/buildprint select new 0 64 0");
            game.command("/buildprint select pos2 17 65 1");
            boolean started = said(() -> {
                game.command("/buildprint select save walk");
                waitFor(() -> SaveWalk.current() != null);
            }).contains(" chunks aren't loaded");
            // The Charted marker array is taken while the walk is waiting and is expected to read
            // [1, 0].
            String marked = Arrays.toString(ChartedMarkers.marked);
            unloaded.clear();
            // Clearing the unloaded set lets the walk finish. The file appears, and the markers
            // are reset to null.
            boolean saved = waitFor(() -> Files.exists(file)), unmarked = ChartedMarkers.marked == null;
            // Saved early, the walk writes what it has, the missing chunk as a gap, and takes its marks off the map.
            unloaded.add(ChunkPos.asLong(1, 0));
            Path early = SchematicLibrary.rootDir().resolve("early.litematic");
            said(() -> {
                game.command("/buildprint select save early");
                waitFor(() -> SaveWalk.current() != null);
            });
            // The && chain keeps the steps in order: markers are set, saveNow succeeds, the file
            // appears, then the markers and the current walk are both cleared.
            boolean gaps = ChartedMarkers.marked != null && SaveWalk.current().saveNow() && waitFor(() -> Files.exists(early))
                    && ChartedMarkers.marked == null && SaveWalk.current() == null;
            // A walk belongs to its world: in another one it stops.
            said(() -> {
                game.command("/buildprint select save left");
                waitFor(() -> SaveWalk.current() != null);
            });
            // Swapping in a new ClientLevel counts as leaving the world, so the next tick stops
            // the running walk.
            mc.level = new net.minecraft.client.multiplayer.ClientLevel();
            boolean left = said(() -> {}).contains(": you left the world") && SaveWalk.current() == null;
            System.out.println("BB walk early=" + gaps + " left=" + left);
            System.out.println("BB walk started=" + started + " marked=" + marked + " saved=" + saved + " unmarked=" + unmarked);
            // Exits explicitly so that p.waitFor in run() sees the child end.
            System.exit(0);
        }
    }
}
