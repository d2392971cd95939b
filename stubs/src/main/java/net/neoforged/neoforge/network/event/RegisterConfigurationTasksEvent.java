// Stand-in for NeoForge's configuration-task event (mod bus): the tasks every joining connection runs.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;

public class RegisterConfigurationTasksEvent extends Event {
    /**
     * Shared by every event and not cleared by this class, while NeoForge's event gathers tasks
     * for its own connection.
     */
    public static final List<ConfigurationTask> TASKS = new ArrayList<>();
    private final ServerConfigurationPacketListener listener;

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) { this.listener = listener; }

    public RegisterConfigurationTasksEvent() { this(new ServerConfigurationPacketListener()); }

    public ServerConfigurationPacketListener getListener() { return listener; }

    public void register(ConfigurationTask task) {
        TASKS.add(task);
        net.minecraft.client.main.Host.registered("configuration task " + task.type().id());
    }
}
