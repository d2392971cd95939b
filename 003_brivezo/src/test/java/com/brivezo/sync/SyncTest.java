/*
 * Covers the sync layer from REST calls for sessions and shared files, through the live link
 * between two members and the file of remembered codes, to starting a session from a loaded build.
 * Heard turns each callback into a line in a queue so tests can assert the order events arrive in.
 * Tests that reach the network call backend first. The last test also sets up a client level and
 * player and steps client tasks and the sync tick by hand.
 */
package com.brivezo.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.io.TempDir;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

@org.junit.jupiter.api.extension.ExtendWith(com.brivezo.KeepsGame.class)
class SyncTest {

    /** Records what a link reports, as "op:detail" lines. */
    private static final class Heard implements SyncClient.Listener {
        /**
         * Callbacks come from the link while the test thread waits, so they are passed through a
         * blocking queue.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        /**
         * This takes exactly the next line and skips nothing, so each assertion also fixes the
         * order of events; it fails after 10 s of silence.
         */
        String next() throws InterruptedException {
            String e = events.poll(10, TimeUnit.SECONDS);
            if (e == null) throw new AssertionError("nothing heard");
            return e;
        }

        /**
         * Gives the session's name and how many placements it already held.
         */
        @Override public void onJoined(String memberId, SyncApi.Session s, List<SyncApi.RemotePlacement> p) { events.add("joined:" + s.name + ":" + p.size()); }
        @Override public void onPlacement(SyncApi.RemotePlacement p) { events.add("placement:" + p.placementKey + ":" + p.originY); }
        @Override public void onPlacementRemoved(String key, String by) { events.add("removed:" + key + ":" + by); }
        @Override public void onProgress(String key, SyncApi.Progress p, String by) { events.add("progress:" + key + ":" + p.placed); }
        @Override public void onMembers(List<SyncApi.Member> members) { events.add("members:" + members.size()); }
        /**
         * Gives the session's shareFiles flag after an update.
         */
        @Override public void onSessionUpdated(SyncApi.Session s) { events.add("updated:" + s.shareFiles); }
        @Override public void onRefused(String code, String message, String key) { events.add("refused:" + code); }
        @Override public void onClosed(String reason, boolean reconnecting) { events.add("closed:" + reason + ":" + reconnecting); }
    }

    /** BC-J53: a session is made, read and given a shared file over the REST calls. */
    @Test
    void BC_J53_sessionAndSharedFile() {
        BuildprintTestAccess.backend();
        SyncApi.Session s = SyncApi.createSession("Crew", true, false).join();
        assertEquals("Crew", SyncApi.getSession(s.code).join().name);
        // Three bytes are uploaded under their own hash and must download unchanged.
        byte[] file = {7, 8, 9};
        String hash = SchematicHash.of(file);
        SyncApi.uploadSchematic(hash, "a.litematic", file, s.code).join();
        assertArrayEquals(file, SyncApi.downloadSchematic(hash).join());
        // The owner secret authorises the update; the returned session shows shareFiles now false.
        assertEquals(false, SyncApi.updateSession(s.code, s.ownerSecret, false).join().shareFiles);
    }

    /** BC-J54: two members join over the live link; a build one shares reaches the other; an unknown code stops the link. */
    @Test
    void BC_J54_liveLink() throws Exception {
        BuildprintTestAccess.backend();
        SyncApi.Session s = SyncApi.createSession("Crew", true, false).join();
        Heard host = new Heard(), guest = new Heard();
        SyncClient a = new SyncClient(s.code, "Ann", s.ownerSecret, host);
        a.connect();
        // The first member hears their join and then a member count of 1.
        assertEquals("joined:Crew:0", host.next());
        assertEquals("members:1", host.next());
        SyncClient b = new SyncClient(s.code, "Bob", null, guest);
        b.connect();
        assertEquals("joined:Crew:0", guest.next());
        // Bob's join sends the new count of 2 to both members.
        assertEquals("members:2", host.next());
        assertEquals("members:2", guest.next());

        // Only the key and the y of 64 are checked on the far side.
        b.sendPlacement("b1", "abc", "Hut", null, "minecraft:overworld", 1, 64, 2, "NONE", false,
            null, null, null, null, null, null);
        assertEquals("placement:b1:64", host.next());
        b.sendRemove("b1");
        // The removal names the member who made it.
        assertEquals("removed:b1:Bob", host.next());

        Heard lost = new Heard();
        // An unknown code closes the link with reconnecting false, so the client does not retry.
        new SyncClient("NOPE00", "Cy", null, lost).connect();
        assertEquals("closed:buildprint.sync.error.no_session:false", lost.next());
        a.close();
        b.close();
    }

    /** BC-J61: joined codes and owner secrets are remembered owner-only; records without a code are dropped. */
    @Test
    void BC_J61_rememberJoinedCodes() throws Exception {
        BuildprintTestAccess.init();
        SyncStore.Saved saved = new SyncStore.Saved();
        saved.code = "ABC123";
        saved.ownerSecret = "s3cret";
        saved.ownBuilds.put("b1", "hash");
        // The second record has no code and is expected to be dropped on load.
        SyncStore.save(List.of(saved, new SyncStore.Saved()));

        List<SyncStore.Saved> back = SyncStore.load();
        assertEquals(1, back.size());
        assertEquals("s3cret", back.get(0).ownerSecret);
        assertEquals("hash", back.get(0).ownBuilds.get("b1"));
        // The file must be readable and writable by its owner alone; getPosixFilePermissions
        // throws on a file system without POSIX attributes.
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            Files.getPosixFilePermissions(com.brivezo.BuildprintPaths.sync()));
        // Saving an empty list leaves nothing to load.
        SyncStore.save(List.of());
        assertEquals(0, SyncStore.load().size());
    }

    @TempDir
    Path dir;

    /** BC-J55 and BC-J56: starting a session shares a loaded build with its file; a guest who joins receives it. */
    @Test
    void BC_J55_J56_startSessionSharesTheBuild() throws Exception {
        BuildprintTestAccess.backend();
        BuildprintTestAccess.init();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel();
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(level));
        Schematic s = new Schematic(1, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        Path file = SchematicLoader.saveAsLitematic(s, dir.resolve("gate.litematic")).orElseThrow();
        LoadedSchematic gate = SchematicManager.add("Gate", s, new Placement(3, 70, 4), file);
        // Starts as "pending", so it is clear whether the callback ran; the assertion below takes
        // null as success.
        AtomicReference<String> result = new AtomicReference<>("pending");
        try {
            SyncManager.startSessionFor(List.of(gate), "Crew", true, null, true, result::set);
            String hash = SchematicHash.of(file);
            byte[] hosted = null;
            // Up to 400 rounds of 10 ms: queued client tasks run, then the sync tick, and once the
            // build is shared a download is tried.
            for (int i = 0; i < 400 && hosted == null; i++) {
                Thread.sleep(10);
                mc.runTasks();
                SyncManager.tick();
                if (SyncManager.isShared(gate)) {
                    try {
                        // A CompletionException means the upload has not landed yet, and the next
                        // round tries again.
                        hosted = SyncApi.downloadSchematic(hash).join();
                    } catch (java.util.concurrent.CompletionException notYet) {
                        // the upload is still on its way
                    }
                }
            }
            assertEquals(null, result.get());
            // If the loop ran out, hosted is still null and this fails.
            assertArrayEquals(java.nio.file.Files.readAllBytes(file), hosted);

            Heard guest = new Heard();
            SyncClient b = new SyncClient(SyncManager.justStarted().code, "Bob", null, guest);
            b.connect();
            // The guest's join lists the one shared build.
            assertEquals("joined:Crew:1", guest.next());
            b.close();
        } finally {
            SyncManager.leaveAll();
            SchematicManager.remove(gate.id());
        }
    }
}
