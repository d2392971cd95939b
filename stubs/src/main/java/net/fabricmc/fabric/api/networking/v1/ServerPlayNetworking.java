// Stand-in for the Fabric API's server play networking: receivers of client payloads and sending to a player over the
// integrated (in-process) connection, each payload going through its registered codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    /** Sends a payload to the player's client. */
    public static void send(class_3222 player, class_8710 payload) {
        ClientPlayNetworking.deliver(PayloadTypeRegistry.playS2C().roundTrip(payload, new class_9129()));
    }

    /** A payload from the client of {@code player} arrives (the start's connection calls this). */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_3222 player, T sent) {
        T payload = PayloadTypeRegistry.playC2S().roundTrip(sent, new class_9129());
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return;
        handler.receive(payload, new Context() {
            @Override
            public class_3222 player() {
                return player;
            }

            @Override
            public MinecraftServer server() {
                return player.method_5682();
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();

        MinecraftServer server();
    }
}
