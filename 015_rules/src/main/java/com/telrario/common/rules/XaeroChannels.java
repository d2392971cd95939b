package com.telrario.common.rules;

import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.platform.Platform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The channels of Xaero's minimap and world map, {@code xaerominimap:main} and
 * {@code xaeroworldmap:main}, registered where the mod itself is not installed. Packets received
 * on them are passed to the listeners; decoding the world id is left to {@link WorldIds}.
 */
public final class XaeroChannels {
    public static final String MINIMAP = "xaerominimap";
    public static final String WORLD_MAP = "xaeroworldmap";

    /** Told the namespace and the data of every packet received. */
    private static final List<BiConsumer<String, byte[]>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * Told the namespace when a registered channel opens.
     */
    private static final List<Consumer<String>> OPENED = new CopyOnWriteArrayList<>();
    private static final Map<String, CustomPacketPayload.Type<ServerRules.Payload>> TYPES = new ConcurrentHashMap<>();
    private static boolean registered;
    private XaeroChannels() {
    }

    /**
     * Every call adds its listener. Only the first call registers channels, and later listeners
     * share them.
     */
    public static synchronized void listen(BiConsumer<String, byte[]> listener) {
        LISTENERS.add(listener);
        if (registered) {
            return;
        }
        registered = true;
        // register only the channels whose mod, fair and BetterPVP variants included, is not installed.
        boolean minimapInstalled = Platform.isModLoaded("xaerominimap") || Platform.isModLoaded("xaerominimapfair")
                || Platform.isModLoaded("xaerobetterpvp") || Platform.isModLoaded("xaerobetterpvpfair");
        if (!minimapInstalled) {
            register(MINIMAP);
        }
        if (!Platform.isModLoaded("xaeroworldmap")) {
            register(WORLD_MAP);
        }
    }

    /** Adds a listener told the namespace of each channel as it opens. */
    public static void onOpen(Consumer<String> listener) {
        OPENED.add(listener);
    }

    /** Whether we registered this channel. */
    public static boolean ours(String namespace) {
        return TYPES.containsKey(namespace);
    }

    /** Sends {@code data} on the channel; {@code false} where it is not ours or sending failed. */
    public static boolean send(String namespace, byte[] data) {
        CustomPacketPayload.Type<ServerRules.Payload> type = TYPES.get(namespace);
        return type != null && ClientHooks.sendToServer(new ServerRules.Payload(type, data));
    }

    private static void register(String namespace) {
        CustomPacketPayload.Type<ServerRules.Payload> type =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(namespace, "main"));
        try {
            ClientHooks.foreignPayload(type, ServerRules.Payload.codec(type),
                    p -> { for (BiConsumer<String, byte[]> b : LISTENERS) { b.accept(namespace, p.data()); } },
                    () -> { for (Consumer<String> b : OPENED) { b.accept(namespace); } });
        } catch (RuntimeException e) {
            // the channel could not be registered: leave it out.
            return;
        }
        // Filled only after a successful registration, so ours() and send() see only channels that
        // were registered.
        TYPES.put(namespace, type);
    }
}
