// Stand-in for NeoForge's server lifecycle holder: the running integrated server, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() { return net.minecraft.client.main.MojangGame.server; }
}
