// Stand-in for the Fabric API's server lifecycle events (fired by the start's IntermediaryGame).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/**
 * Only the two start events; the Fabric API class also has SERVER_STOPPING and SERVER_STOPPED.
 */
public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class,
        listeners -> server -> { for (ServerStarting l : listeners) l.onServerStarting(server); });

    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
        listeners -> server -> { for (ServerStarted l : listeners) l.onServerStarted(server); });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }
}
