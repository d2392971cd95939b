/*
 * Drives the client side of several payload channels without a real connection. A mod event bus is
 * wired through the hooks start, and the listeners declare their channels. Each test then builds
 * raw bytes and passes the decoded payload to the channel's client handler. The tests cover the
 * host telling a joining player its save id, world ids read from other mods' frames, answering a
 * server hello and keeping the reported location, and following logins across a backend switch.
 * One client level, player and bus are set up once for all tests, so static state such as heard
 * world ids and registered channels is shared between them.
 */
package com.telrario.common.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.telrario.common.hooks.GameEvents;
import com.telrario.common.hooks.neoforge.HooksNeoForge;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.SaveId;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Host;
import net.minecraft.client.main.MojangGame;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world-identity channels 003-init listens on (Arrivals.listen), through the hooks start (TR-F1). */
class RulesChannelsTest {
    /**
     * One bus serves every test, so channels are registered once in start() and looked up by id
     * afterwards.
     */
    static final IEventBus MOD_BUS = BusBuilder.builder().build();

    @BeforeAll
    static void start() {
        new HooksNeoForge(MOD_BUS);
        // Both listen calls come before the handler event is posted, so the channels they declare
        // exist when it fires.
        Arrivals.listen();
        HypixelLocation.listen();
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        Minecraft mc = Minecraft.getInstance();
        // A level and a local player are put in place once, so handlers and GameEvents.arrived
        // have a client world to act on.
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
    }

    /**
     * Looks a registered channel up by its namespaced id; the map lookup gives null for an id that
     * was never registered.
     */
    static RegisterPayloadHandlersEvent.Channel channel(String id) {
        return RegisterPayloadHandlersEvent.CHANNELS.get(Identifier.parse(id));
    }

    /**
     * Runs raw frame bytes through the channel's own codec and hands the decoded payload to its
     * client handler, as an arriving packet would. The raw casts drop the payload type that each
     * channel fixes.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void deliver(String id, byte[] data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeBytes(data);
        var c = channel(id);
        ((IPayloadHandler) c.client()).handle(((StreamCodec) c.codec()).decode(buf), IPayloadContext.CLIENT);
    }

    /** TR-J92: the hosting side's configuration task sends the save's id, and the joining client takes it. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void TR_J92_hostTellsAJoiningPlayerWhichSaveThisIs() {
        // A hosting integrated server is set so SaveId.renew has a save to name; the finally block
        // clears it again so later tests see no host.
        MojangGame.server = new IntegratedServer();
        try {
            String id = SaveId.renew(MojangGame.server);
            ServerConfigurationPacketListener joining = new ServerConfigurationPacketListener();
            // The joining client lists the save channel among its channels, as a client running
            // this code would.
            joining.clientChannels.add(HostedSave.TYPE.id());
            MOD_BUS.post(new RegisterConfigurationTasksEvent(joining));
            List<CustomPacketPayload> sent = new ArrayList<>();
            // The last task of type telrario:save is taken, because the static TASKS list can hold
            // tasks from earlier posts. It is started with a sender that collects the outgoing
            // payload.
            RegisterConfigurationTasksEvent.TASKS.stream().filter(t -> t.type().id().equals("telrario:save")).toList().getLast().start(sent::add);
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            ((StreamCodec) channel("telrario:save").codec()).encode(buf, sent.getFirst());
            // Only the span between reader and writer index is copied, so the decoder sees exactly
            // the encoded frame and no spare buffer capacity.
            deliver("telrario:save", java.util.Arrays.copyOfRange(buf.array(), buf.readerIndex(), buf.writerIndex()));
            assertEquals(id, CurrentWorld.hostedSave());
            // Once the task has sent, it reports itself finished to the joining listener exactly
            // once.
            assertEquals(1, joining.finished.size());
        } finally {
            MojangGame.server = null;
        }
    }

    /** TR-J94: another mod's id channel names the world; a new login forgets what was heard. */
    @Test
    void TR_J94_otherModsChannelsNameTheWorld() {
        List<String> told = new ArrayList<>();
        WorldIds.onChange(told::add);
        // A 16-byte frame with only the last byte set; the expected id writes all 16 bytes as 32
        // hex digits, ending in 07.
        byte[] ftb = new byte[16];
        ftb[15] = 7;
        deliver("ftbchunks:login_data_packet", ftb);
        deliver("xaerominimap:main", new byte[] {0, 0, 0, 1, 2});
        assertEquals("ftbchunks:00000000000000000000000000000007", WorldIds.all().get("ftbchunks"));
        assertEquals("xaero:258", WorldIds.all().get("xaero"));
        // Each frame that yields an id sends one change notice to listeners, so two frames give
        // two notices.
        assertEquals(2, told.size());
        // A new login clears the ids heard during the old one, except an id that lasts until the
        // player leaves the server.
        GameEvents.arrived(new CommonPlayerSpawnInfo(Level.OVERWORLD, 1L, false, 63), true);
        assertNull(WorldIds.all().get("xaero"));
        assertTrue(WorldIds.all().containsKey("ftbchunks"), "FTB Chunks' id lasts until leaving");
    }

    /** TR-J95: a hello is answered with a register for the location event on the next tick, and the location is kept. */
    @Test
    void TR_J95_hypixelHelloIsAnsweredAndTheLocationKept() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The server lists the register channel, so the client may send on it.
        connection.serverChannels.add(Identifier.parse("hypixel:register"));
        deliver("hypixel:hello", new byte[] {1});
        // The answer goes out on the next client tick, not inside the hello handler, so one tick
        // is posted before checking.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // Host.REGISTERED records outgoing sends as text lines; the check passes if any of its
        // lists holds the register send.
        assertTrue(Host.REGISTERED.values().stream().flatMap(List::stream).anyMatch("sent hypixel:register"::equals));
        // version 1, server "mini12", type "BEDWARS", no lobby, mode "EIGHT_ONE", no map
        deliver("hyevent:location", new byte[] {1, 6, 'm', 'i', 'n', 'i', '1', '2', 1, 7, 'B', 'E', 'D', 'W', 'A', 'R', 'S', 0, 1, 3, 'O', 'N', 'E', 0});
        assertEquals(new HypixelLocation.Location("mini12", "BEDWARS", null, "ONE", null), HypixelLocation.current());
        assertTrue(HypixelLocation.current().game());
    }

    /** TR-J96: a login after a "server" command while connected is a switch to that backend; a respawn stays on the server. */
    @Test
    void TR_J96_arrivalsFollowLoginsAndServerCommands() {
        // Following server commands is switched on before the logins are replayed.
        Arrivals.followCommands(true);
        GameEvents.arrived(new CommonPlayerSpawnInfo(Level.OVERWORLD, 5L, false, 63), true);
        // A server command sent while connected marks the next login as a switch to that backend;
        // the backend name comes back lower-cased.
        GameEvents.commandSent("server SkyBlock");
        // This login lands in the nether with seed 9, so the arrival is filed under that dimension
        // and the overworld entry from seed 5 no longer answers.
        GameEvents.arrived(new CommonPlayerSpawnInfo(Level.NETHER, 9L, true, 32), true);
        var a = Arrivals.current("minecraft:the_nether");
        assertTrue(a.switched());
        assertEquals("skyblock", a.backend());
        assertEquals(9L, a.seed());
        assertNull(Arrivals.current("minecraft:overworld"));
        assertEquals(9L, Arrivals.sign("minecraft:the_nether").seed());
    }

    /**
     * Builds a frame of a lead byte, a one-byte length and the UTF-8 text, so utf(0, "[1]") gives
     * {0, 3, '[', '1', ']'}. A text longer than 255 bytes does not fit the length byte.
     */
    static byte[] utf(int lead, String text) {
        byte[] b = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[b.length + 2];
        out[0] = (byte) lead;
        out[1] = (byte) b.length;
        System.arraycopy(b, 0, out, 2, b.length);
        return out;
    }

    /** Other mods' id frames are read in their own layout only; any other frame gives no id. */
    @Test
    void otherModsFramesGiveAnIdOnlyInTheirLayout() {
        // Lead byte 0 with a JSON object holding worldName gives an id; a JSON array, or the same
        // object behind lead byte 1, gives null.
        assertEquals("voxelmap:Survival", WorldIds.decodeVoxelMap(utf(0, "{\"worldName\":\"Survival\"}")));
        assertNull(WorldIds.decodeVoxelMap(utf(0, "[1]")));
        assertNull(WorldIds.decodeVoxelMap(utf(1, "{\"worldName\":\"Survival\"}")));
        // The world-info frame is accepted only with WorldIds.MAGIC as its lead byte, and two zero
        // bytes give null.
        assertEquals("lobby", WorldIds.decodeWorldInfo(utf(WorldIds.MAGIC, "lobby")));
        assertNull(WorldIds.decodeWorldInfo(new byte[] {0, 0}));
        assertNull(WorldIds.decodeXaero(new byte[] {1, 0, 0, 0, 1}));
        // A location frame with version 2 is refused, as is one whose string length of 9 is
        // followed by a single byte.
        assertNull(HypixelLocation.decode(new byte[] {2, 1, 'a', 0, 0, 0, 0}));
        assertNull(HypixelLocation.decode(new byte[] {1, 0, 0, 0, 0, 0}));
        assertNull(HypixelLocation.decode(new byte[] {1, 9, 'a'}));
    }
}
