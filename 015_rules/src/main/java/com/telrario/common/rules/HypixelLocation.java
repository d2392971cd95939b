package com.telrario.common.rules;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Hypixel's own report of where you are: server, server type, lobby, mode and map, from
 * the {@code hyevent:location} event.
 *
 * <p>When the server says {@code hypixel:hello}, this answers with a
 * {@code hypixel:register} asking for that event. Where the Hypixel Mod API is installed,
 * this module steps aside and does nothing.
 */
public final class HypixelLocation {
    /** The location event version this reads. */
    static final int VERSION = 1;

    /** {@code hypixel:register}'s bytes, prepared once: we always send the same answer. */
    static final byte[] REGISTER = register();

    /**
     * Where Hypixel says you are. {@code lobby} is absent exactly when {@link Location#game}
     * is true.
     */
    public record Location(String server, String type, String lobby, String mode, String map) {
        /** In a game rather than a lobby. */
        public boolean game() {
            return lobby == null;
        }
    }

    private static final List<Consumer<Location>> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile Location current;

    private static boolean listening;

    /**
     * Until when the {@code hypixel:register} reply is still offered, or 0 when there is
     * nothing to send. The reply is sent from the client tick, not from the payload handler.
     */
    private static long askUntil;

    private HypixelLocation() {}

    /** The location Hypixel last reported, or null before the first report this connection. */
    public static Location current() {
        return current;
    }

    /** Be told when the location changes. Starts listening if needed. */
    public static void onChange(Consumer<Location> listener) {
        listen();
        LISTENERS.add(listener);
    }

    /**
     * Start listening. Idempotent; normally called for you by {@link #onChange}.
     */
    public static synchronized void listen() {
        if (listening) return;
        // Set before the mod check, so with the Hypixel Mod API present later calls return at once
        // too, and nothing here calls the listeners.
        listening = true;
        // The Hypixel Mod API handles these channels where it is installed.
        if (Platform.isModLoaded("hypixel-mod-api")) return;

        CustomPacketPayload.Type<ServerRules.Payload> hello = type("hypixel", "hello");
        CustomPacketPayload.Type<ServerRules.Payload> location = type("hyevent", "location");
        CustomPacketPayload.Type<ServerRules.Payload> register = type("hypixel", "register");

        Identifier[] signs = {hello.id(), register.id(), location.id()};

        ClientHooks.quietPayload(
                hello,
                ServerRules.Payload.codec(hello),
                // Offer the register reply for the next ten seconds; the client tick sends it.
                payload -> askUntil = System.currentTimeMillis() + 10_000L,
                null,
                signs);
        ClientHooks.quietPayload(location, ServerRules.Payload.codec(location), payload -> {
            Location told = decode(payload.data());
            // Malformed frames and repeats of the current location reach no listener.
            if (told == null || told.equals(current)) return;
            current = told;
            for (Consumer<Location> listener : LISTENERS) {
                try {
                    listener.accept(told);
                } catch (RuntimeException e) {
                    // One listener's failure must not stop the others.
                    TelraRioCommon.LOGGER.warn("TelraRio: a Hypixel location listener failed", e);
                }
            }
        }, null, signs);
        // Its fourth argument also reopens the ten-second window for the register reply.
        ClientHooks.quietPayload(register, ServerRules.Payload.codec(register), payload -> {}, () -> askUntil =
                        System.currentTimeMillis() + 10_000L,
                signs);
        ClientHooks.onTick(mc -> {
            // While sendToServer returns false the window stays open, so each tick retries until
            // the deadline passes.
            if (askUntil != 0
                    && System.currentTimeMillis() < askUntil
                    && ClientHooks.sendToServer(new ServerRules.Payload(register, REGISTER))) {
                askUntil = 0; // sent: nothing left to offer
            }
        });
        // Forget the location on leaving.
        ClientHooks.onLeave(mc -> mc.execute(() -> {
            current = null;
            askUntil = 0;
        }));
    }

    private static CustomPacketPayload.Type<ServerRules.Payload> type(String namespace, String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(namespace, path));
    }

    // ---- the wire ----

    /** The {@code hypixel:register} reply asking for {@code hyevent:location}. */
    private static byte[] register() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = "hyevent:location".getBytes(StandardCharsets.UTF_8);
        // Version, a count of 1 and the name's length are each written as one byte. These are
        // valid varints only while under 128. The name is 16 bytes, so the whole frame is 20
        // bytes.
        out.write(VERSION);
        out.write(1);
        out.write(name.length);
        out.writeBytes(name);
        out.write(1);
        return out.toByteArray();
    }

    /** A location frame, or {@code null} for another version or malformed data. */
    static Location decode(byte[] data) {
        try {
            // A cursor into the data, moved along by each read.
            int[] at = {0};
            // The version must equal VERSION exactly; any other is rejected, not read as version
            // 1.
            if (data == null || varint(data, at) != VERSION) return null;
            String server = utf(data, at);
            String type = optional(data, at);
            String lobby = optional(data, at);
            String mode = optional(data, at);
            String map = optional(data, at);
            // An empty server name makes the whole frame count as malformed.
            return server.isEmpty() ? null : new Location(server, type, lobby, mode, map);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A presence byte, then the string if it is non-zero. */
    private static String optional(byte[] data, int[] at) {
        // Any non-zero presence byte counts as present.
        return data[at[0]++] == 0 ? null : utf(data, at);
    }

    /** A varint-length UTF-8 string; throws if the length is negative or runs past the data. */
    private static String utf(byte[] data, int[] at) {
        int length = varint(data, at);
        // If at[0] + length overflows, new String throws IndexOutOfBoundsException, which decode
        // also catches.
        if (length < 0 || at[0] + length > data.length) throw new IllegalArgumentException();
        String out = new String(data, at[0], length, StandardCharsets.UTF_8);
        at[0] += length;
        return out;
    }

    private static int varint(byte[] data, int[] at) {
        int out = 0;
        // Seven bits per byte, low bits first, at most five bytes. Example: 0xAC 0x02 gives 0x2C |
        // 2 << 7 = 300. Bits of the fifth byte above the 32nd are shifted out.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = data[at[0]++] & 0xFF;
            out |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return out;
        }
        throw new IllegalArgumentException(); // more than 5 bytes: not an int
    }
}
