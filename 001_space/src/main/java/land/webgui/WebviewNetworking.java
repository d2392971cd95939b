package land.webgui;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The server opens and closes a player's page ({@link Open}, {@link Close}); the client reports
 * when its page has closed ({@link Closed}), so the server knows who is looking at one.
 */
public final class WebviewNetworking {

    /** Server to client: show this page. */
    public record Open(String url) implements class_8710 {
        public static final class_8710.class_9154<Open> ID = id("open");
        public static final class_9139<class_2540, Open> CODEC =
                class_9139.method_56434(class_9135.field_48554, Open::url, Open::new);

        @Override
        public class_8710.class_9154<Open> method_56479() {
            return ID;
        }
    }

    /** Server to client: close the page. */
    public record Close() implements class_8710 {
        public static final class_8710.class_9154<Close> ID = id("close");
        public static final class_9139<class_2540, Close> CODEC = class_9139.method_56431(new Close());

        @Override
        public class_8710.class_9154<Close> method_56479() {
            return ID;
        }
    }

    /** Client to server: the page has closed. */
    public record Closed() implements class_8710 {
        public static final class_8710.class_9154<Closed> ID = id("closed");
        public static final class_9139<class_2540, Closed> CODEC = class_9139.method_56431(new Closed());

        @Override
        public class_8710.class_9154<Closed> method_56479() {
            return ID;
        }
    }

    /** Players whose client shows a page. */
    private static final Set<UUID> VIEWING = ConcurrentHashMap.newKeySet();

    private WebviewNetworking() {}

    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655(WebGUIMod.MOD_ID, path));
    }

    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playS2C().register(Open.ID, Open.CODEC);
        PayloadTypeRegistry.playS2C().register(Close.ID, Close.CODEC);
        PayloadTypeRegistry.playC2S().register(Closed.ID, Closed.CODEC);
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(Closed.ID,
                (payload, context) -> VIEWING.remove(context.player().method_5667()));
    }

    /** On the client: the server's pages become the session's page. */
    static void registerClientReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(Open.ID, (payload, context) -> WebSession.open(payload.url()));
        ClientPlayNetworking.registerGlobalReceiver(Close.ID, (payload, context) -> WebSession.close());
    }

    /** Shows {@code url} to the player. */
    public static void open(class_3222 player, String url) {
        VIEWING.add(player.method_5667());
        ServerPlayNetworking.send(player, new Open(url));
    }

    /** Closes the player's page; false when none was open. */
    public static boolean close(class_3222 player) {
        if (!VIEWING.remove(player.method_5667())) return false;
        ServerPlayNetworking.send(player, new Close());
        return true;
    }

    public static boolean isViewing(class_3222 player) {
        return VIEWING.contains(player.method_5667());
    }
}
