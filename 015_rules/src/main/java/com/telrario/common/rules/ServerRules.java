package com.telrario.common.rules;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A mod's server policy channel: what the server forbids, what it caps, and why.
 *
 * <p>Each registered mod listens on its own {@code <modId>:policy} channel. The policy is
 * per server and is lifted on leaving.
 */
public final class ServerRules {
    /** Channel ids handed to {@link ClientHooks#quietPayload} with the policy and world channels. */
    static final Identifier[] POLICY_SIGNS = {
        Identifier.fromNamespaceAndPath("telrario", "take"),
        Identifier.fromNamespaceAndPath("telrario", "put")
    };

    /** The most of a policy message that is read. */
    private static final int MAX_BYTES = 8192;

    private final String modId;
    private final List<Consumer<Rules>> listeners = new CopyOnWriteArrayList<>();
    private volatile Rules current = Rules.NONE;
    private volatile byte[] last;

    private ServerRules(String modId) {
        this.modId = modId;
    }

    /** Register the policy channel for a mod. Call once during init. */
    public static ServerRules register(String modId) {
        // The save channel is installed with every policy channel. install() registers it only
        // once.
        HostedSave.install();

        ServerRules rules = new ServerRules(modId);
        CustomPacketPayload.Type<Payload> type = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(modId, "policy"));
        // One channel per mod, named after its modId.
        ClientHooks.quietPayload(type, Payload.codec(type), payload -> rules.receive(payload.data()), null, POLICY_SIGNS);

        // The policy is per server: lift it on leaving.
        ClientHooks.onLeave(mc -> mc.execute(rules::reset));

        return rules;
    }

    /** Is this feature itself permitted? */
    public boolean allows(String feature) {
        return current.allows(feature);
    }

    /** The server's cap for this id, or 0 if it has none. */
    public int limit(String id) {
        return current.limit(id);
    }

    /** {@code min(own, server)}, unlimited when unlisted. See {@link Rules#cap}. */
    public int cap(String id, int own) {
        return current.cap(id, own);
    }

    /** The policy in force now. */
    public Rules current() {
        return current;
    }

    /** Hear policy changes. */
    public void onChange(Consumer<Rules> listener) {
        listeners.add(listener);
    }

    /**
     * last is set only after a successful decode, so a repeated malformed frame is decoded and
     * logged again each time.
     */
    void receive(byte[] data) {
        // Identical bytes change nothing: skip decoding and listeners.
        if (Arrays.equals(data, last)) return;
        Rules next;
        try {
            next = Rules.decode(data);
        } catch (IOException e) {
            // A malformed policy is ignored: the previous one stands.
            TelraRioCommon.LOGGER.warn("TelraRio: ignoring {}'s server rules: {}", modId, e.getMessage());
            return;
        }
        // Remembered before listeners run, so a listener that throws doesn't undo the
        // deduplication.
        last = data;
        set(next);
    }

    /**
     * Runs through mc.execute from the leave hook.
     */
    void reset() {
        // Forget the bytes, always: the next server's policy must not be deduplicated
        // against this one's.
        last = null;
        // Listeners only hear about it if there was a policy to lift.
        if (current == Rules.NONE) return;
        set(Rules.NONE);
    }

    /**
     * current is updated before any listener runs, so a listener calling current() sees the new
     * rules.
     */
    private void set(Rules next) {
        current = next;
        for (Consumer<Rules> listener : listeners) {
            try {
                listener.accept(next);
            } catch (RuntimeException e) {
                // One listener's failure must not stop the others.
                TelraRioCommon.LOGGER.warn("TelraRio: a {} server rules listener failed", modId, e);
            }
        }
    }

    /** A raw-bytes payload on the given channel. */
    record Payload(CustomPacketPayload.Type<Payload> type, byte[] data) implements CustomPacketPayload {
        static StreamCodec<RegistryFriendlyByteBuf, Payload> codec(CustomPacketPayload.Type<Payload> type) {
            // At most 8192 bytes are kept. The rest of a larger frame is skipped and never reaches
            // Rules.decode.
            return CustomPacketPayload.codec(
                    (payload, buf) -> buf.writeBytes(payload.data()),
                    buf -> {
                        // Read at most MAX_BYTES, whatever the frame claims.
                        byte[] data = new byte[Math.min(buf.readableBytes(), MAX_BYTES)];
                        buf.readBytes(data);
                        // Drain whatever is left of the frame.
                        buf.skipBytes(buf.readableBytes());
                        return new Payload(type, data);
                    });
        }
    }
}
