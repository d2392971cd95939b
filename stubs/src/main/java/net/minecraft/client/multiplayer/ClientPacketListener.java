// Stand-in for the client end of the connection: the listed players, the scoreboard and tab header/footer it received.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Scoreboard;

public class ClientPacketListener {
    private final ClientLevel level;
    private final List<PlayerInfo> listed = new ArrayList<>();
    public Component tabHeader = Component.empty();
    public Component tabFooter = Component.empty();

    public ClientPacketListener(ClientLevel level) { this.level = level; }

    public Collection<PlayerInfo> getListedOnlinePlayers() { return listed; }

    public Collection<PlayerInfo> getOnlinePlayers() { return listed; }

    public ClientLevel getLevel() { return level; }

    /** The dimensions the server has: the stand-in game has the three vanilla ones. */
    public java.util.Set<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>> levels() {
        return new java.util.LinkedHashSet<>(java.util.List.of(net.minecraft.world.level.Level.OVERWORLD,
            net.minecraft.world.level.Level.NETHER, net.minecraft.world.level.Level.END));
    }

    /** Channels the server said it hears (its minecraft:register announcement). */
    public final java.util.Set<net.minecraft.resources.Identifier> serverChannels = new java.util.HashSet<>();

    public boolean hasChannel(net.minecraft.resources.Identifier id) { return serverChannels.contains(id); }

    /** Packets this client sent, in order. */
    public final List<net.minecraft.network.protocol.Packet<?>> sent = new ArrayList<>();

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        sent.add(packet);
        if (packet instanceof net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket p) {
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(p.payload());
        }
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) { return hasChannel(payload.type()); }

    public Scoreboard scoreboard() { return level.getScoreboard(); }

    /** The brand the server announced; null until then (the start and tests may set one). */
    public String serverBrand;

    public String serverBrand() { return serverBrand; }

    public PlayerInfo getPlayerInfo(java.util.UUID id) {
        for (PlayerInfo p : listed) if (p.getProfile().id().equals(id)) return p;
        return null;
    }

    /** Commands this client sent to the server, in order (the stand-in server runs none of them). */
    public final List<String> commandsSent = new ArrayList<>();

    public void sendCommand(String command) { commandsSent.add(command); }

    /** The command tree the server announced; the start and tests may add to it. */
    public final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> commands = new com.mojang.brigadier.CommandDispatcher<>();

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> getCommands() { return commands; }

    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();

    public net.minecraft.network.Connection getConnection() { return connection; }

    /** The server entry joined; null for the single-player world (the start and tests may set one). */
    public ServerData serverData;

    public ServerData getServerData() { return serverData; }
}
