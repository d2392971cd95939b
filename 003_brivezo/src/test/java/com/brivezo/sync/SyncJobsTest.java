/*
 * Drives the sync manager against a running backend, with raw clients playing the other members,
 * and checks the world-matching helpers. The first two tests start or join a session, then wait
 * with until, which sleeps and advances the game a tick at a time so queued work and replies get
 * handled. Each of those tests removes sessions, loaded builds and library files in finally. The
 * third calls SharedWorld and SyncSign directly with no network.
 */
package com.brivezo.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.google.gson.JsonObject;
import com.telrario.common.world.WorldSign;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class SyncJobsTest {

    /** What a raw member's link hears, as "op:detail" lines. */
    private static final class Member implements SyncClient.Listener {
        /**
         * Callbacks may arrive on the link's own thread; a blocking queue lets the test thread
         * wait for them.
         */
        final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

        String next(String prefix) throws InterruptedException {
            // Lines that do not start with the prefix are thrown away. Each poll waits up to 10 s,
            // so it fails only once 10 s pass with nothing heard at all.
            for (String e; (e = heard.poll(10, TimeUnit.SECONDS)) != null; ) if (e.startsWith(prefix)) return e;
            throw new AssertionError("never heard " + prefix);
        }

        /**
         * The line carries the key of the first placement already in the session, or nothing when
         * there is none.
         */
        @Override public void onJoined(String id, SyncApi.Session s, List<SyncApi.RemotePlacement> p) { heard.add("joined:" + (p.isEmpty() ? "" : p.get(0).placementKey)); }
        @Override public void onPlacement(SyncApi.RemotePlacement p) { heard.add("placement:" + p.originY); }
        /**
         * The events with empty callbacks are not asserted by these tests.
         */
        @Override public void onPlacementRemoved(String key, String by) { }
        @Override public void onProgress(String key, SyncApi.Progress p, String by) { heard.add("progress:" + p.required); }
        @Override public void onMembers(List<SyncApi.Member> members) { }
        @Override public void onSessionUpdated(SyncApi.Session s) { }
        @Override public void onRefused(String code, String message, String key) { }
        @Override public void onClosed(String reason, boolean reconnecting) { }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of a 10 ms sleep and one game tick, about four seconds at least; the
        // final assertion turns a timeout into a test failure.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Main.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds a one-block schematic afresh on each call.
     */
    private static Schematic glass() {
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:glass"));
        return s;
    }

    /** BC-J57 and BC-J60: a moved build is sent again on the tick, and a member's claim shows as claimed by others. */
    @Test
    void BC_J57_J60_ownBuildKeptInStep() throws Exception {
        BuildprintTestAccess.backend();
        BuildprintStartTest.started();
        // Saved under the library root and deleted in finally.
        Path file = SchematicLoader.saveAsLitematic(glass(), SchematicLibrary.rootDir().resolve("sync_gate.litematic")).orElseThrow();
        LoadedSchematic gate = SchematicManager.add("Gate", glass(), new Placement(3, 70, 4), file);
        try {
            // The result callback is ignored; until below waits for the build to be shared
            // instead.
            SyncManager.startSessionFor(List.of(gate), "Crew", false, null, true, r -> { });
            until(() -> SyncManager.isShared(gate));
            Member bob = new Member();
            // Joins the session just started without an owner secret, so Bob is an ordinary
            // member.
            SyncClient b = new SyncClient(SyncManager.justStarted().code, "Bob", null, bob);
            b.connect();
            // The placement key Bob's claim must name is cut from his joined line.
            String key = bob.next("joined:").substring("joined:".length());
            // Moving the origin from y 70 to 75 is resent on a tick. until checks the queue with
            // contains, which finds the line without taking it.
            gate.placement().setOrigin(3, 75, 4);
            until(() -> bob.heard.contains("placement:75"));
            b.sendClaim(key, "minecraft:glass", true);
            // Bob's claim shows under the block id, mapped to his name.
            until(() -> SyncManager.claimedByOthers(gate).equals(Map.of("minecraft:glass", List.of("Bob"))));
            b.close();
        } finally {
            SyncManager.leaveAll();
            SchematicManager.remove(gate.id());
            Files.delete(file);
        }
    }

    /** BC-J58 and BC-J62: a member's build is found in the library by its hash, placed at the member's origin and locked; the member's progress report is the material list while the build is out of sight. */
    @Test
    void BC_J58_J62_foreignBuildArrives() throws Exception {
        BuildprintTestAccess.backend();
        BuildprintStartTest.started();
        Path file = SchematicLoader.saveAsLitematic(glass(), SchematicLibrary.rootDir().resolve("sync_hut.litematic")).orElseThrow();
        // The manager looks the build up by this hash; the sourcePath check below shows it found
        // this library file.
        String hash = SchematicHash.of(file);
        // The session is made over REST, and Ann connects with its owner secret.
        SyncApi.Session s = SyncApi.createSession("Guild", false, false).join();
        Member ann = new Member();
        SyncClient a = new SyncClient(s.code, "Ann", s.ownerSecret, ann);
        a.connect();
        ann.next("joined:");
        // Ann places the build under key b7 at 5000, 64, 5000 before this client joins.
        a.sendPlacement("b7", hash, "Hut", null, null, 5000, 64, 5000, "NONE", false, null, null, null, null, null, null);
        try {
            SyncManager.join(s.code);
            // The far origin x of 5000 picks out the arrival among any other loaded builds.
            until(() -> SchematicManager.snapshot().stream().anyMatch(l -> l.placement().originX == 5000));
            LoadedSchematic hut = SchematicManager.snapshot().stream().filter(l -> l.placement().originX == 5000).findFirst().orElseThrow();
            assertEquals(file, hut.sourcePath());
            assertTrue(SyncManager.isPlacementLocked(hut));

            // A report of one required and one placed block with no materials.
            SyncApi.Progress p = new SyncApi.Progress();
            p.required = 1;
            p.placed = 1;
            p.materials = Map.of();
            a.sendProgress("b7", p);
            until(() -> "Ann".equals(SyncManager.reporterFor(hut)));
            // Moving the build to the end puts it out of sight, so the displayed materials come
            // from Ann's report, and placedTotal 1 is her placed count.
            hut.setDimension("minecraft:the_end");
            assertEquals(1, DiffCache.displayMaterials(hut).placedTotal());
        } finally {
            a.close();
            SyncManager.leaveAll();
            // The arrival's id is not known here, so it is removed by its origin x.
            for (LoadedSchematic l : SchematicManager.snapshot()) if (l.placement().originX == 5000) SchematicManager.remove(l.id());
            Files.delete(file);
        }
    }

    /** BC-J59: a remote build's world is judged against this one (same place, other dimension, alias, elsewhere), a server host is named, and the sign survives the wire. */
    @Test
    void BC_J59_worldMatching() {
        // The host has mixed case, a trailing dot and the default port 25565. The first judge
        // expects HERE against the plain key, so these must all be evened out.
        String here = "mp:Play.Example.net.:25565|minecraft:overworld";
        assertEquals(SharedWorld.Verdict.HERE, SharedWorld.judge("mp:play.example.net|minecraft:overworld", here, null));
        assertEquals(SharedWorld.Verdict.OTHER_DIMENSION, SharedWorld.judge("mp:play.example.net|minecraft:the_nether", here, null));
        // The alias map sends the single-player key to this server's key, so the build counts as
        // here.
        assertEquals(SharedWorld.Verdict.HERE, SharedWorld.judge("sp:Castle|minecraft:overworld", here, Map.of("sp:Castle", "mp:play.example.net")));
        // Without an alias, compare gives the readable text "other world".
        assertEquals("other world", SharedWorld.compare("sp:Castle", here, null));
        // No current world gives NO_WORLD.
        assertEquals(SharedWorld.Verdict.NO_WORLD, SharedWorld.judge("sp:Castle", null, null));
        assertEquals("e4mc", SharedWorld.hostedBy("mp:abc.e4mc.link:25565"));
        // A private-range address is named lan; a single-player key has no host, so the next line
        // gives null.
        assertEquals("lan", SharedWorld.hostedBy("mp:192.168.1.4"));
        assertNull(SharedWorld.hostedBy("sp:Castle"));
        assertEquals(SharedWorld.State.OTHER_WORLD, SharedWorld.state(true, false, null, SharedWorld.Verdict.HERE, true));
        assertEquals(SharedWorld.State.DOWNLOAD_FAILED, SharedWorld.state(false, false, SharedWorld.Missing.DOWNLOAD_FAILED, SharedWorld.Verdict.HERE, false));

        // An extreme negative long and a negative int check that the sign survives being written
        // and read.
        WorldSign sign = new WorldSign(-1234567890123456789L, true, -63, "srv-1");
        JsonObject record = new JsonObject();
        record.add(SyncSign.FIELD, SyncSign.write(sign));
        assertEquals(sign, SyncSign.read(record));
        // An empty object in the field reads as null, not as a default sign.
        record.add(SyncSign.FIELD, new JsonObject());
        assertNull(SyncSign.read(record));
    }
}
