// Stand-in for the server command source (ServerCommandSource) under intermediary names: the server, the player running the command, feedback to chat.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.client.main.Host;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3222 player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** The player running the command, or null (console, command block). */
    public class_3222 method_44023() {
        return player;
    }

    /** The player running the command; fails when it is not a player. */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here", null, -1);
        return player;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** Feedback to the source (chat). */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        Host.chat(message.get().getString());
    }

    /** An error to the source (chat). */
    public void method_9213(class_2561 message) {
        Host.chat(message.getString());
    }
}
