// Stand-in for NeoForge's client connection events (game bus), posted when the local player joins and leaves.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public LocalPlayer getPlayer() { return Minecraft.getInstance().player; }

    public static class LoggingIn extends ClientPlayerNetworkEvent { }

    public static class LoggingOut extends ClientPlayerNetworkEvent { }
}
