/*
 * Starts HooksNeoForge on a fresh mod bus and posts the loader's events. The tests check that
 * registrations made through ClientHooks reach the loader, that game events reach the hooks, and
 * that a quiet channel is announced and usable only once the server lists the right channels.
 * Registrations are made before their events are posted. Registration events go to the mod bus,
 * and game events go to NeoForge.EVENT_BUS.
 */
package com.telrario.common.hooks.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.hooks.ClientHooks;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.main.Host;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.junit.jupiter.api.Test;

class HooksStartTest {
    /** TR-F1: the hooks start hands its mod bus to the backend, so registrations reach the loader's events. */
    @Test
    void TR_J56_registrationsReachTheModBus() {
        IEventBus modBus = BusBuilder.builder().build();
        new HooksNeoForge(modBus);
        // These registrations are only recorded here; they reach the loader when the matching
        // events below are posted.
        ClientHooks.keyMapping(new KeyMapping("key.test.hooks", 71, KeyMapping.Category.MISC));
        Identifier layer = Identifier.fromNamespaceAndPath("test", "layer");
        ClientHooks.hudLayer(layer, (g, d) -> {});
        AtomicInteger reloads = new AtomicInteger();
        ClientHooks.onResourceReload(Identifier.fromNamespaceAndPath("test", "reload"), reloads::incrementAndGet);

        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new RegisterGuiLayersEvent());
        modBus.post(new AddClientReloadListenersEvent());

        assertTrue(Host.KEYS.containsKey("key.test.hooks"));
        assertTrue(RegisterGuiLayersEvent.LAYERS.containsKey(layer));
        // A single reload event ran the reload listener exactly once.
        assertEquals(1, reloads.get());
    }

    /** TR-J53: tick, join, leave and client chunk-load hooks hear the loader's game events; a server chunk is not passed on. */
    @Test
    void TR_J53_gameEventsReachTheHooks() {
        // The hooks start on a new bus, but the game events below are posted to
        // NeoForge.EVENT_BUS, not to that bus.
        new HooksNeoForge(BusBuilder.builder().build());
        java.util.List<String> heard = new java.util.ArrayList<>();
        ClientHooks.onTick(mc -> heard.add("tick"));
        ClientHooks.onJoin(mc -> heard.add("join"));
        ClientHooks.onLeave(mc -> heard.add("leave"));
        ClientHooks.onChunkLoad((level, chunk) -> heard.add("chunk " + chunk.getPos().x()));
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        // Events are posted in the order join, tick, two chunk loads, leave, which the expected
        // list follows.
        bus.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn());
        bus.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        bus.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(new net.minecraft.world.level.chunk.LevelChunk(new net.minecraft.client.multiplayer.ClientLevel(), new net.minecraft.world.level.ChunkPos(3, 4))));
        // The server-level chunk at x 5 must not appear in the expected list.
        bus.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(new net.minecraft.world.level.chunk.LevelChunk(new net.minecraft.server.level.ServerLevel(), new net.minecraft.world.level.ChunkPos(5, 4))));
        bus.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(java.util.List.of("join", "tick", "chunk 3", "leave"), heard);
    }

    record Ping(Type<Ping> type) implements net.minecraft.network.protocol.common.custom.CustomPacketPayload { }

    /** TR-J57: a quiet channel is named in minecraft:register once the server lists one of its signs, then greeted; a send needs the server to hear it. */
    @Test
    void TR_J57_quietChannelIsAnnouncedAfterASign() {
        new HooksNeoForge(BusBuilder.builder().build());
        var type = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<Ping>(Identifier.fromNamespaceAndPath("test", "quiet57"));
        Identifier sign = Identifier.fromNamespaceAndPath("test", "sign57");
        AtomicInteger greeted = new AtomicInteger();
        // The counter records how often the greeting callback runs once the channel has been
        // announced.
        ClientHooks.quietPayload(type, net.minecraft.network.codec.StreamCodec.unit(new Ping(type)), p -> {}, greeted::incrementAndGet, sign);
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        var connection = new net.minecraft.client.multiplayer.ClientPacketListener(mc.level);
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Dev"), connection);
        var tick = new net.neoforged.neoforge.client.event.ClientTickEvent.Post();
        // With no sign among the server's channels, a tick sends nothing.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(tick);
        assertTrue(connection.sent.isEmpty());
        // Once the sign is listed as a server channel, the next tick announces the quiet channel.
        connection.serverChannels.add(sign);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(tick);
        // A further tick sends nothing more, so there is one register packet and one greeting.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(tick);
        var register = (net.neoforged.neoforge.network.payload.MinecraftRegisterPayload) ((net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket) connection.sent.getFirst()).payload();
        // The register payload names only the quiet channel.
        assertEquals(java.util.Set.of(type.id()), register.newChannels());
        assertEquals(1, connection.sent.size());
        assertEquals(1, greeted.get());
        // Sending fails while the server has not listed the quiet channel itself, and succeeds
        // once it has.
        assertFalse(ClientHooks.sendToServer(new Ping(type)));
        connection.serverChannels.add(type.id());
        assertTrue(ClientHooks.sendToServer(new Ping(type)));
    }
}
