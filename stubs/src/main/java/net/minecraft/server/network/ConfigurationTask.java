// Stand-in for the game's configuration-phase task: one step a connection runs before play starts.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ConfigurationTask {
    record Type(String id) { }

    void start(Consumer<CustomPacketPayload> send);

    Type type();
}
