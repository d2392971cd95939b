// Stand-in for NeoForge's configuration task that sends custom payloads.
package net.neoforged.neoforge.network.configuration;

import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

public interface ICustomConfigurationTask extends ConfigurationTask {
    void run(Consumer<CustomPacketPayload> sender);

    /**
     * Payloads pass straight through here, whereas NeoForge wraps each in a clientbound
     * custom-payload packet.
     */
    @Override
    default void start(Consumer<CustomPacketPayload> send) { run(send); }
}
