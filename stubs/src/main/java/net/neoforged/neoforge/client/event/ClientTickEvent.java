// Stand-in for NeoForge's client tick events (game bus), posted by the host before and after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent { }

    public static class Post extends ClientTickEvent { }
}
