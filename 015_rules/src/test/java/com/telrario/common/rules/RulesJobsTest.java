/*
 * Checks the server rules frame from end to end. A frame is built by hand in the layout
 * Rules.decode reads and decoded through the policy channel that a ServerRules registration adds.
 * Its handler then sets which features are allowed and what caps apply. Further tests cover
 * truncated and unknown-version frames, the telrario:world announcement reaching world listeners,
 * and matching a host or a server brand against a known server.
 */
package com.telrario.common.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.junit.jupiter.api.Test;

class RulesJobsTest {
    /**
     * Writes one rules frame with DataOutputStream: a version byte, one switched-off feature (a
     * count of 1, its name, false), one cap (a count of 1, its id, an int), then a message that
     * starts with a formatting code. Each string carries the two-byte length prefix of writeUTF.
     */
    static byte[] rules(int version, String offFeature, String capId, int cap) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(version);
        out.writeShort(1);
        out.writeUTF(offFeature);
        out.writeBoolean(false);
        out.writeShort(1);
        out.writeUTF(capId);
        out.writeInt(cap);
        out.writeUTF("\u00a7cno printing here");
        return bytes.toByteArray();
    }

    /** The policy channel reaches the loader through the hooks start (TR-F1) and its payloads set the rules. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void TR_J91_policyChannelSetsTheServerRules() throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        new com.telrario.common.hooks.neoforge.HooksNeoForge(modBus);
        // register comes before the handler event is posted, so the rulestest:policy channel is
        // there to be found.
        ServerRules rules = ServerRules.register("rulestest");
        modBus.post(new RegisterPayloadHandlersEvent());
        var channel = RegisterPayloadHandlersEvent.CHANNELS.get(Identifier.fromNamespaceAndPath("rulestest", "policy"));
        // The channel must exist and be optional, so the other side of the connection need not
        // have it.
        assertTrue(channel != null && channel.optional());

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeBytes(rules(1, "paste", "paste.blocks", 5000));
        Object payload = ((StreamCodec) channel.codec()).decode(buf);
        ((IPayloadHandler) channel.client()).handle(payload, IPayloadContext.CLIENT);

        assertFalse(rules.allows("paste"));
        assertTrue(rules.allows("print"));
        // cap gives the smaller of the server's cap and the value asked for: asking 9000 gives
        // 5000, asking 300 keeps 300, and an id with no cap returns the asked value (77).
        assertEquals(5000, rules.cap("paste.blocks", 9000));
        assertEquals(300, rules.cap("paste.blocks", 300));
        assertEquals(77, rules.cap("other", 77));
    }

    @Test
    void rulesRejectTruncatedAndUnknownVersions() throws Exception {
        byte[] good = rules(1, "a", "b", 1);
        // Dropping the last three bytes cuts into the message string, so decode must throw rather
        // than return partial rules; version 0 is refused the same way.
        assertThrows(IOException.class, () -> Rules.decode(java.util.Arrays.copyOf(good, good.length - 3)));
        assertThrows(IOException.class, () -> Rules.decode(rules(0, "a", "b", 1)));
        // The message comes back with its leading formatting code removed.
        assertEquals("no printing here", Rules.decode(good).message());
    }

    /** TR-J93: the server's telrario:world frame names the world for listeners; a blank id is ignored. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void TR_J93_serverAnnouncesItsWorld() throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        new com.telrario.common.hooks.neoforge.HooksNeoForge(modBus);
        java.util.List<ServerWorld.World> heard = new java.util.ArrayList<>();
        ServerWorld.onChange(heard::add);
        modBus.post(new RegisterPayloadHandlersEvent());
        var channel = RegisterPayloadHandlersEvent.CHANNELS.get(Identifier.fromNamespaceAndPath("telrario", "world"));
        // The blank id is sent first and must produce no notice, so heard ends up holding only the
        // lobby-7 world.
        for (String id : new String[] {" ", "lobby-7"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Frame layout: version byte 1, then the id and the display name as writeUTF strings.
            out.writeByte(1);
            out.writeUTF(id);
            out.writeUTF("Lobby");
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            buf.writeBytes(bytes.toByteArray());
            ((IPayloadHandler) channel.client()).handle(((StreamCodec) channel.codec()).decode(buf), IPayloadContext.CLIENT);
        }
        assertEquals(java.util.List.of(new ServerWorld.World("lobby-7", "Lobby")), heard);
        assertEquals("lobby-7", ServerWorld.current().id());
    }

    /** TR-J97: a listed host matches with its subdomains, port, case and trailing dot, or by the server's brand; a look-alike does not. */
    @Test
    void TR_J97_knownServers() {
        // Upper case, a trailing dot after the host and a port still match.
        assertTrue(KnownServers.isHypixel("MC.Hypixel.net.:25565", null));
        // A bare IP address matches when the server's brand names the known network.
        assertTrue(KnownServers.isHypixel("10.0.0.1", "Hypixel BungeeCord (2024)"));
        // A host that only ends in the same letters, without a dot before them, does not match,
        // and neither does its plain brand.
        assertFalse(KnownServers.isHypixel("nothypixel.net", "vanilla"));
    }
}
