// Stand-in for the server end of a connection in its configuration phase: the client's channels and the running tasks.
package net.minecraft.network.protocol.configuration;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;

public class ServerConfigurationPacketListener {
    /** Channels the client said it hears. */
    public final Set<Identifier> clientChannels = new HashSet<>();
    public final Set<ConfigurationTask.Type> finished = new HashSet<>();

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return clientChannels.contains(type.id()); }

    public boolean hasChannel(Identifier id) { return clientChannels.contains(id); }

    public void finishCurrentTask(ConfigurationTask.Type type) { finished.add(type); }
}
