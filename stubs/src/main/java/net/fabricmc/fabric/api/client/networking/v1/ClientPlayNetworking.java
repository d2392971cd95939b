// Stand-in for the Fabric API's client play networking: receivers of server payloads (run on the client thread) and
// sending to the server over the integrated (in-process) connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The server-side player of this client's connection; null while not connected. */
    private static volatile class_3222 connectedAs;

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Sends a payload to the server; dropped while not connected. */
    public static void send(class_8710 payload) {
        class_3222 player = connectedAs;
        if (player != null) ServerPlayNetworking.deliver(player, payload);
    }

    /** The start connects the client as this server player (null disconnects). */
    public static void connect(class_3222 player) {
        connectedAs = player;
    }

    /** A decoded payload from the server arrives: its receiver runs on the client thread. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        class_310 client = class_310.method_1551();
        if (handler == null || client == null) return;
        client.execute(() -> handler.receive(payload, () -> client));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
