// Stand-in for the Fabric API's payload type registry: the codec of each payload id, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Only the play registries; the Fabric API also has configuration ones, and its register returns
 * the id with its codec rather than nothing.
 */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play s2c");
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play c2s");

    private final String side;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public synchronized <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Packet type " + id + " is already registered!");
        net.minecraft.client.main.Host.registered("payload " + side + " " + id);
    }

    /** Encodes and decodes the payload as the connection would; fails for an unregistered id. */
    @SuppressWarnings("unchecked")
    <T extends class_8710> T roundTrip(T payload, B buf) {
        class_9139<? super B, T> codec;
        synchronized (this) {
            codec = (class_9139<? super B, T>) codecs.get(payload.method_56479());
        }
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479() + " is not registered for " + side);
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
