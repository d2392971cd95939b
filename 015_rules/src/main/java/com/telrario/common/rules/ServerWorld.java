package com.telrario.common.rules;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Which world the server says this is, from the {@code telrario:world} channel.
 *
 * <p>The answer is per server: it is forgotten on leaving and on joining.
 */
public final class ServerWorld {
    /** The largest world message accepted. */
    private static final int MAX_BYTES = 1024;

    /**
     * The server's world.
     *
     * @param id the world's id, never blank
     * @param name its name
     */
    public record World(String id, String name) {}

    private static final List<Consumer<World>> LISTENERS = new CopyOnWriteArrayList<>();

    private static volatile World current;
    private static volatile byte[] last;
    private static boolean listening;

    private ServerWorld() {}

    /**
     * Take the server's word for which world this is. Idempotent; also called for you by
     * {@link #onChange}.
     */
    public static synchronized void listen() {
        // Installed before the guard; install() checks its own flag, so this stays a single
        // registration.
        HostedSave.install();

        if (listening) return;
        listening = true;

        CustomPacketPayload.Type<ServerRules.Payload> tell =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("telrario", "world"));
        ClientHooks.quietPayload(tell, ServerRules.Payload.codec(tell), payload -> receive(payload.data()), null, ServerRules.POLICY_SIGNS);

        // The world is per server: forget it on leaving and again on joining.
        ClientHooks.onLeave(mc -> mc.execute(ServerWorld::reset));
        // Called directly here, while the leave hook queues reset through mc.execute.
        ClientHooks.onJoin(mc -> reset());
    }

    /** The world the server says this is, or {@code null} before it has answered. */
    public static World current() {
        return current;
    }

    /** Hear when the world changes. Starts listening if needed. */
    public static void onChange(Consumer<World> listener) {
        listen();
        LISTENERS.add(listener);
    }

    /**
     * Frames come through ServerRules.Payload's codec, which already caps them at 8192 bytes.
     */
    static void receive(byte[] data) {
        // Identical bytes change nothing: skip decoding and listeners.
        if (Arrays.equals(data, last)) return;

        World world;
        try {
            world = decode(data);
        } catch (IOException e) {
            TelraRioCommon.LOGGER.warn("TelraRio: ignoring the server's world: {}", e.getMessage());
            return;
        }
        // Remembered only after a successful decode, so a repeated bad frame is decoded and logged
        // each time.
        last = data;
        set(world);
    }

    // ── The wire ───────────────────────────────────────────────────────────
    //
    //   u8      version
    //   string  id, name (UTF, each: u16 length, modified UTF-8)

    static World decode(byte[] data) throws IOException {
        // A 2000-byte frame passes the codec's 8192 cap but is rejected here.
        if (data.length > MAX_BYTES) {
            throw new IOException("too long (" + data.length + " bytes)");
        }
        var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        int version = in.readUnsignedByte();
        if (version < 1) {
            throw new IOException("version " + version);
        }
        String id = in.readUTF();
        if (id.isBlank()) {
            throw new IOException("no id");
        }
        // The name may be empty. A frame that ends before it throws EOFException, an IOException,
        // so receive ignores the frame.
        return new World(id, in.readUTF());
    }

    /** Forget the last answer: one server's word is not another's. */
    static void reset() {
        // The bytes are forgotten even when there is no world to clear. Listeners hear null only
        // when a world was set.
        last = null;
        if (current == null) return;
        set(null);
    }

    private static void set(World w) {
        // Set before listeners run, so current() inside a listener returns this world.
        current = w;
        for (Consumer<World> listener : LISTENERS) {
            try {
                listener.accept(w);
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.warn("TelraRio: a server world listener failed", e);
            }
        }
    }
}
