/*
 * Runs each edit backend end to end against an in-process client and integrated server. It covers
 * backend choice, pasting with skipped cells and undo, command pastes with hidden confirmations,
 * schematic upload, channel streaming, buffer sends once enabled, plan contents and far-chunk
 * reads. Setup registers the edit mod and its payload handlers once. Tests that need a remote
 * server clear MojangGame.server and, in finally, restore it along with the command tree or
 * announced channels they touched, so later tests see singleplayer again.
 */
package com.telrario.common.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.telrario.common.edit.neoforge.EditsNeoForge;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.MojangGame;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The edit backends as the telrario_edit start joins them (TR-J25, J26, J29, J31, J33). */
class EditJobsTest {
    /**
     * Shared by every test; only the far-chunk test swaps its level, and it puts the old one back.
     */
    static Minecraft mc;
    /**
     * The edit mod listens on this bus; the buffer test later reads the payload handlers
     * registered through it.
     */
    static final IEventBus MOD_BUS = BusBuilder.builder().build();

    @BeforeAll
    static void game() {
        // The mod is built before the event is posted so its listener is on the bus when the
        // handlers are registered.
        new EditsNeoForge(MOD_BUS);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        // The integrated server is set before the client pieces, so Edits.auto sees singleplayer.
        MojangGame.server = new IntegratedServer();
        mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
    }

    /**
     * Alternates a job tick with a server tick, because singleplayer edits land through the
     * server. It stops after 200 rounds and fails with the job's error if the job is unfinished.
     */
    static void run(EditJob job) {
        for (int i = 0; i < 200 && !job.finished(); i++) {
            job.tick(mc);
            MojangGame.server.tick(() -> {});
        }
        assertTrue(job.finished(), "job did not finish: " + job.error());
    }

    @Test
    void TR_J25_J26_singleplayerIsChosenAndPastesWithUndo() {
        assertSame(Edits.SINGLEPLAYER, Edits.auto(mc));
        assertSame(Edits.COMMANDS, Edits.byId("commands"));
        ServerLevel level = MojangGame.server.overworld();
        BlockPos a = new BlockPos(4, 70, 4), b = new BlockPos(5, 70, 4);
        // Cell b is occupied beforehand, so the paste below has something to skip.
        level.setBlock(b, Blocks.DIRT.defaultBlockState(), 3);
        EditPlan plan = EditPlan.builder().add(a, Blocks.STONE.defaultBlockState()).add(b, Blocks.GLASS.defaultBlockState()).build();

        // Per the asserts, starting with false leaves occupied b as dirt and counts it in skipped.
        EditJob keep = Edits.SINGLEPLAYER.start(mc, plan, false);
        run(keep);
        assertEquals(Blocks.STONE, level.getBlockState(a).getBlock());
        assertEquals(Blocks.DIRT, level.getBlockState(b).getBlock(), "an occupied cell is kept");
        assertEquals(1, keep.skipped());

        // Undo reverts only what the paste changed: a goes back to air and the untouched b stays
        // dirt.
        run(keep.undoJob());
        assertTrue(level.getBlockState(a).isAir());
        assertEquals(Blocks.DIRT, level.getBlockState(b).getBlock());
    }

    @Test
    void TR_J29_J31_commandPasteSendsSetblockAndHidesItsConfirmation() {
        ClientPacketListener connection = mc.getConnection();
        // Offering fill and setblock in the client's command tree makes available() true.
        for (String name : new String[] {"fill", "setblock"}) connection.getCommands().register(LiteralArgumentBuilder.literal(name));
        assertTrue(Edits.COMMANDS.available(mc));

        EditJob job = Edits.COMMANDS.start(mc, EditPlan.builder().add(new BlockPos(1, 65, 2), Blocks.STONE.defaultBlockState()).build(), true);
        // Five rounds of job tick plus the global Edits.tick are enough for the setblock command
        // to reach commandsSent.
        for (int i = 0; i < 5; i++) {
            job.tick(mc);
            Edits.tick(mc);
        }
        // The StateStrings form follows the coordinates, then strict.
        assertTrue(connection.commandsSent.contains("setblock 1 65 2 minecraft:stone strict"), connection.commandsSent.toString());

        // A setblock success message arriving while the job sends is cancelled; unrelated system
        // chat passes through.
        var done = new ClientChatReceivedEvent.System(Component.translatable("commands.setblock.success", 1, 65, 2), false);
        NeoForge.EVENT_BUS.post(done);
        assertTrue(done.isCanceled(), "the confirmation is hidden while sending");
        var other = new ClientChatReceivedEvent.System(Component.literal("Welcome!"), false);
        NeoForge.EVENT_BUS.post(other);
        assertFalse(other.isCanceled());
    }

    /** TR-J30: on a FAWE server a plan without air is uploaded to the paste site as a schematic and loaded by its key. */
    @Test
    void TR_J30_faweServerLoadsTheUploadedSchematic() throws Exception {
        var singleplayer = MojangGame.server;
        // With no integrated server the client acts as if on a remote one; finally restores it.
        MojangGame.server = null;
        try (backend.BackendServer site = new backend.BackendServer(0)) {
            // Points the upload at the local site's /fawe/ path.
            System.setProperty("telrario.fawe", site.base() + "/fawe/");
            ClientPacketListener connection = mc.getConnection();
            for (String name : new String[] {"/schem", "/paste", "fawe", "/sel", "/pos1", "/pos2", "/set"}) connection.getCommands().register(LiteralArgumentBuilder.literal(name));
            // mayUpload(true) and a plan without air take the schematic upload route.
            EditJob job = Edits.WORLDEDIT.start(mc, EditPlan.builder().mayUpload(true).add(new BlockPos(2, 66, 2), Blocks.STONE.defaultBlockState()).build(), true);
            String load = null;
            // Polls up to 300 times, 5 ms apart, until a command containing "schem load url:" has
            // been sent.
            for (int i = 0; i < 300 && load == null; i++) {
                job.tick(mc);
                Edits.tick(mc);
                load = connection.commandsSent.stream().filter(c -> c.contains("schem load url:")).findFirst().orElse(null);
                Thread.sleep(5);
            }
            job.cancel();
            // The text after url: is the key the site stored the upload under.
            byte[] schem = site.fawe.schematics.get(load.substring(load.indexOf("url:") + 4));
            // 0x1f 0x8b are the two gzip magic bytes.
            assertEquals(0x1f8b, (schem[0] & 0xff) << 8 | schem[1] & 0xff, "a gzip Sponge schematic");
        } finally {
            MojangGame.server = singleplayer;
            // Clears every registered command, including fill and setblock from the command test.
            mc.getConnection().getCommands().getRoot().getChildren().clear();
        }
    }

    @Test
    void TR_J27_serverPasteStreamsThePlanOnItsChannel() {
        var singleplayer = MojangGame.server;
        MojangGame.server = null;
        try {
            // Announcing the buildprint:paste channel makes auto pick Edits.SERVER once no
            // integrated server exists.
            mc.getConnection().serverChannels.add(Identifier.parse("buildprint:paste"));
            assertSame(Edits.SERVER, Edits.auto(mc));
            EditJob job = Edits.SERVER.start(mc, EditPlan.builder().add(new BlockPos(0, 70, 0), Blocks.STONE.defaultBlockState()).build(), true);
            for (int i = 0; i < 5; i++) job.tick(mc);
            // Host.REGISTERED records outgoing payloads as strings, so this shows the plan went
            // out on that channel.
            assertTrue(Host.REGISTERED.values().stream().flatMap(List::stream).anyMatch("sent buildprint:paste"::equals));
            job.cancel();
        } finally {
            MojangGame.server = singleplayer;
            mc.getConnection().serverChannels.clear();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void TR_J28_axiomPasteSendsBlockBuffersOnceTheServerEnablesIt() {
        var singleplayer = MojangGame.server;
        MojangGame.server = null;
        try {
            // Hands the enable payload, then the sends payload, straight to their client handlers
            // as if the server had sent them.
            var enable = RegisterPayloadHandlersEvent.CHANNELS.get(Identifier.parse("axiom:enable"));
            ((IPayloadHandler) enable.client()).handle(new AxiomProtocol.Raw(AxiomProtocol.ENABLE, new byte[] {1}), IPayloadContext.CLIENT);
            var sends = RegisterPayloadHandlersEvent.CHANNELS.get(Identifier.parse("axiom:update_available_dispatch_sends"));
            ((IPayloadHandler) sends.client()).handle(new AxiomProtocol.Raw(AxiomProtocol.SENDS, new byte[] {8, 8}), IPayloadContext.CLIENT);
            // With enable received and set_buffer announced, auto chooses Edits.AXIOM.
            mc.getConnection().serverChannels.add(Identifier.parse("axiom:set_buffer"));
            assertSame(Edits.AXIOM, Edits.auto(mc));
            EditJob job = Edits.AXIOM.start(mc, EditPlan.builder().add(new BlockPos(3, 70, 3), Blocks.GLASS.defaultBlockState()).build(), true);
            for (int i = 0; i < 5; i++) job.tick(mc);
            assertTrue(Host.REGISTERED.values().stream().flatMap(List::stream).anyMatch("sent axiom:set_buffer"::equals));
            // The single glass cell counts as done after the buffer send.
            assertEquals(1, job.done());
            job.cancel();
        } finally {
            MojangGame.server = singleplayer;
            mc.getConnection().serverChannels.clear();
        }
    }

    @Test
    void TR_J33_planKeepsOrderAndDropsBannedEntities() {
        // Insertion order is kept, so index 1 is the glass at y 2, and pos gives its
        // BlockPos.asLong value.
        EditPlan plan = EditPlan.builder().add(new BlockPos(0, 1, 0), Blocks.STONE.defaultBlockState())
                .add(new BlockPos(0, 2, 0), Blocks.GLASS.defaultBlockState()).dimension("minecraft:the_nether").build();
        assertEquals(2, plan.size());
        assertEquals(Blocks.GLASS, plan.state(1).getBlock());
        assertEquals(new BlockPos(0, 2, 0).asLong(), plan.pos(1));
        assertEquals("minecraft:the_nether", plan.dimension());
        assertTrue(EditPlan.entityAllowed("minecraft:armor_stand"));
        assertFalse(EditPlan.entityAllowed("minecraft:player"));
        assertNull(Edits.byId("nope"));
    }

    /** TR-J32: a chunk the client lacks is asked of the integrated server once, and a copy of it is read. */
    @Test
    void TR_J32_farChunkIsReadFromTheServer() {
        // Block (643, 70, -475) lies in chunk (40, -30): 40*16+3 and -30*16+5.
        BlockPos far = new BlockPos(40 * 16 + 3, 70, -30 * 16 + 5);
        MojangGame.server.overworld().setBlock(far, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        ClientLevel near = mc.level;
        // This client level lacks every chunk with cx 40, so (40, -30) must be fetched from the
        // integrated server.
        mc.level = new ClientLevel() {
            @Override
            protected net.minecraft.world.level.chunk.ChunkSource newChunkSource() {
                return new net.minecraft.world.level.chunk.ChunkSource(this) {
                    @Override
                    public boolean hasChunk(int cx, int cz) { return cx != 40; }
                };
            }
        };
        assertTrue(FarChunks.canRead(mc));
        // The first get gives null and starts a request; waiting stays true until a server tick
        // and the client's task queue have run.
        assertNull(FarChunks.get(mc, 40, -30));
        assertTrue(FarChunks.waiting(40, -30));
        MojangGame.server.tick(() -> {});
        mc.runTasks();
        assertFalse(FarChunks.waiting(40, -30));
        // The copy shows the diamond at the far block and air above it.
        assertEquals(Blocks.DIAMOND_BLOCK, FarChunks.get(mc, 40, -30).state(far.getX(), 70, far.getZ()).getBlock());
        assertTrue(FarChunks.get(mc, 40, -30).state(far.getX(), 71, far.getZ()).isAir());
        // Chunk (1, 1) is one the client level has, and get gives null for it.
        assertNull(FarChunks.get(mc, 1, 1));
        // Restores the shared level for the other tests.
        mc.level = near;
    }
}
