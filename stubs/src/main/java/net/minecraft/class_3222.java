// Stand-in for the server-side player (ServerPlayerEntity) under intermediary names: its server and chat messages.
package net.minecraft;

import java.util.UUID;
import net.minecraft.client.main.Host;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;

    public class_3222(MinecraftServer server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
    }

    /** The server the player is on. */
    public MinecraftServer method_5682() {
        return server;
    }

    /** Sends a message to the player (shown in the start's chat output). */
    public void method_7353(class_2561 message, boolean overlay) {
        Host.chat(message.getString());
    }
}
