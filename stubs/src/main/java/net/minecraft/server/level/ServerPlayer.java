// Stand-in for the server's player: its connection, stats and tab-list header/footer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerStatsCounter getStats() { return stats; }

    @Override
    public ServerLevel level() { return level instanceof ServerLevel s ? s : server.overworld(); }

    public void setTabListHeaderFooter(Component header, Component footer) {
        connection.send(new ClientboundTabListPacket(header, footer));
    }

    public void sendSystemMessage(Component message) {
        net.minecraft.client.main.Host.chat(message.getString());
    }
}
