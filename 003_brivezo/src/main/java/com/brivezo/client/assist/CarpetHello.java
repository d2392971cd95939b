/*
 * Tracks, per server connection, whether a payload on the carpet:hello channel reported the
 * accurateBlockPlacement rule as true, and answers the payload's greeting key with a tag of its
 * own. The flag and the connection it came from are shared by receive, reset and
 * accuratePlacement. init must run first so that the handler is registered.
 */
package com.brivezo.client.assist;

import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.platform.Platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Listens for Carpet's hello packet and tracks whether its accurateBlockPlacement
 * rule is on.
 */
final class CarpetHello {
    /**
     * Matches one brace-delimited entry, with no nested braces, whose Rule key (quoted or not)
     * names accurateBlockPlacement.
     */
    private static final Pattern RULE =
            Pattern.compile("\\{[^{}]*\"?Rule\"?:\"accurateBlockPlacement\"[^{}]*\\}");
    /**
     * Volatile, so readers see the latest values written by receive or reset.
     */
    private static volatile boolean accurate;
    /**
     * The connection the flag belongs to, compared by identity.
     */
    private static volatile Object from;
    private static boolean registered;

    private CarpetHello() {}

    static void init() {
        // Skips registration when the carpet mod itself is loaded on this client, and guards
        // against registering twice.
        if (registered || Platform.isModLoaded("carpet")) return;
        registered = true;
        ClientHooks.payloadBothWays(Payload.TYPE, Payload.CODEC, CarpetHello::receive);
    }

    /** True only when the hello came from the server you're on now. */
    static boolean accuratePlacement() {
        // After a reconnect the connection object differs, so a flag left over from the old server
        // reads as false.
        return accurate && from != null && from == Minecraft.getInstance().getConnection();
    }

    /** Drops back to off. */
    static void reset() {
        accurate = false;
        from = null;
    }

    private static void receive(Payload p) {
        CompoundTag tag = p.tag();
        if (tag == null) return;
        Object cur = Minecraft.getInstance().getConnection();
        // A payload from a new connection starts the flag at false before its rules are read.
        if (cur != from) {
            accurate = false;
            from = cur;
        }
        // When a connection exists, a tag with this key gets a reply tag sent back on the same
        // channel.
        if (tag.contains("69")) {
            CompoundTag hi = new CompoundTag();
            hi.putString("420", "buildprint");
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) conn.send(new ServerboundCustomPayloadPacket(new Payload(hi)));
        }
        if (!tag.contains("Rules")) return;
        // The rules are scanned as text. Each matching entry overwrites the flag, so the last one
        // decides; with no match, the flag keeps its value.
        Matcher m = RULE.matcher(String.valueOf(tag.get("Rules")));
        while (m.find()) accurate = m.group().contains("Value:\"true\"") || m.group().contains("\"Value\":\"true\"");
    }

    /**
     * Carries one NBT tag, written and read as-is; the same type and codec serve both directions.
     */
    record Payload(CompoundTag tag) implements CustomPacketPayload {
        static final Type<Payload> TYPE = new Type<>(Identifier.parse("carpet:hello"));
        static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = CustomPacketPayload.codec(
                (payload, buf) -> buf.writeNbt(payload.tag()),
                buf -> new Payload(buf.readNbt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
