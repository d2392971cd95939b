// Stand-in for NeoForge's client reload-listener event (mod bus): the listeners run once at start, as after the
// first resource load, and again on each `ReloadableListeners.reload()`.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event {
    public static final Map<Identifier, ResourceManagerReloadListener> LISTENERS = new LinkedHashMap<>();

    public void addListener(Identifier id, ResourceManagerReloadListener listener) {
        LISTENERS.put(id, listener);
        net.minecraft.client.main.Host.registered("reload listener " + id);
        listener.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
    }

    /** Runs every registered listener, as a resource reload does. */
    public static void reload() {
        for (ResourceManagerReloadListener l : LISTENERS.values()) l.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
    }
}
