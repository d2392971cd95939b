// Stand-in for the client end of the connection: the listed players, the scoreboard and tab header/footer it received;
// the packets the server sends arrive through its connection at the handlers below, and what it sends reaches the
// integrated server's end (commands its dispatchers).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Scoreboard;

public class ClientPacketListener implements net.minecraft.network.PacketListener {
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
        } else if (server != null) {
            server.getConnection().receive(packet);
        }
    }

    /** The integrated server's end of this connection (set at join); null when no server listens. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl server;

    @Override
    public net.minecraft.network.protocol.PacketFlow flow() { return net.minecraft.network.protocol.PacketFlow.CLIENTBOUND; }

    /** The login: the local player takes the entity id the server gave it, and the camera is its. */
    public void handleLogin(net.minecraft.network.protocol.game.ClientboundLoginPacket packet) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) player.setId(packet.playerId());
        net.minecraft.client.Minecraft.getInstance().setCameraEntity(player);
    }

    /** A respawn: the local player is replaced by a new one, alive, with the same profile and id. */
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer old = mc.player;
        if (old == null) return;
        mc.player = new net.minecraft.client.player.LocalPlayer(level, old.getGameProfile(), this);
        mc.player.setId(old.getId());
        if (mc.getCameraEntity() == old) mc.setCameraEntity(mc.player);
        if (mc.gui.screen() instanceof net.minecraft.client.gui.screens.DeathScreen) mc.gui.setScreen(null);
    }

    /** A player died: where it is the local one, it is dead and the death screen opens. */
    public void handlePlayerCombatKill(net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket packet) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null && packet.playerId() == player.getId()) {
            player.setHealth(0f);
            net.minecraft.client.Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.DeathScreen(packet.message(), false));
        }
    }

    /** The server handled the client's block actions up to a sequence: their predictions end. */
    public void handleBlockChangedAck(net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket packet) { level.handleBlockChangedAck(packet.sequence()); }

    /** The world's time from the server. */
    public void handleSetTime(net.minecraft.network.protocol.game.ClientboundSetTimePacket packet) { level.setGameTime(packet.gameTime()); }

    /** The game's chat listener (the game keeps it in the client; nothing else here asks for it). */
    private net.minecraft.client.multiplayer.chat.ChatListener chatListener;

    /** A line from the server: to the chat listener. */
    public void handleSystemChat(net.minecraft.network.protocol.game.ClientboundSystemChatPacket packet) {
        if (chatListener == null) chatListener = new net.minecraft.client.multiplayer.chat.ChatListener(net.minecraft.client.Minecraft.getInstance());
        chatListener.handleSystemMessage(packet.content(), packet.overlay());
    }

    /** The server opened a menu: the client makes it with the packet's container id and shows its screen. */
    public void handleOpenScreen(net.minecraft.network.protocol.game.ClientboundOpenScreenPacket packet) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        var menu = packet.getType().create(packet.getContainerId(), mc.player.getInventory());
        mc.player.containerMenu = menu;
        net.minecraft.client.main.Host.chat("[screen] menu " + packet.getType() + " \"" + packet.getTitle().getString() + "\"");
        // the kind's screen, as the game's screen list makes it (every chest-like menu in the container screen)
        var type = packet.getType();
        var inventory = mc.player.getInventory();
        net.minecraft.client.gui.screens.Screen screen = type == net.minecraft.world.inventory.MenuType.CRAFTING
            ? new net.minecraft.client.gui.screens.inventory.CraftingScreen(menu, inventory, packet.getTitle())
            : type == net.minecraft.world.inventory.MenuType.STONECUTTER ? new net.minecraft.client.gui.screens.inventory.StonecutterScreen(menu, inventory, packet.getTitle())
            : menu instanceof net.minecraft.world.inventory.ChestMenu chest ? new net.minecraft.client.gui.screens.inventory.ContainerScreen(chest, inventory, packet.getTitle()) : null;
        if (screen != null) mc.gui.setScreen(screen);
        net.minecraft.client.main.IntermediaryGame.menuOpened(menu, packet.getTitle().getString());
    }

    /** Every slot of an open menu (or of the player's own, id 0), as the server has them. */
    public void handleContainerContent(net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket packet) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        var menu = packet.containerId() == 0 ? player.inventoryMenu : player.containerMenu;
        if (menu.containerId != packet.containerId()) return;
        for (int i = 0; i < packet.items().size() && i < menu.slots.size(); i++) menu.getSlot(i).set(packet.items().get(i));
        menu.setCarried(packet.carriedItem());
    }

    /** A chunk from the server: the client's world takes its blocks and block entities, and the chunk's load is posted (NeoForge's ChunkEvent.Load). */
    public void handleLevelChunkWithLight(net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet) {
        level.loadChunk(packet.chunk().getLevel(), packet.getX(), packet.getZ());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(level.getChunk(packet.getX(), packet.getZ())));
    }

    /** The server asks for a sign's text: the player's sign editor opens on the client's sign there (a new one when it has none). */
    public void handleOpenSignEditor(net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket packet) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.core.BlockPos pos = packet.getPos();
        if (mc.player == null) return;
        var state = level.getBlockState(pos);
        var sign = level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity s ? s
            : new net.minecraft.world.level.block.entity.SignBlockEntity(net.minecraft.world.level.block.entity.BlockEntityType.of(state.getBlock()), pos, state);
        mc.player.openTextEdit(sign, packet.isFrontText());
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

    /** Commands this client sent to the server, in order. */
    public final List<String> commandsSent = new ArrayList<>();

    /** A command to the server: the integrated server's dispatchers (either naming side's) run it. */
    public void sendCommand(String command) {
        commandsSent.add(command);
        // sent from the client's tick, it is handled at the server's tick that follows, as the game's server handles the packet
        if (net.minecraft.client.main.MojangGame.clientTicking && net.minecraft.client.main.MojangGame.server != null) {
            net.minecraft.client.main.MojangGame.server.execute(() -> handleCommand(command));
            return;
        }
        handleCommand(command);
    }

    private void handleCommand(String command) {
        if (!net.minecraft.client.main.MojangGame.execute(command) && !net.minecraft.client.main.IntermediaryGame.execute(command)) {
            net.minecraft.client.main.Host.chat("Unknown or incomplete command: /" + command);
        }
    }

    /** Sends a chat message: the server shows it to everyone as the player's line. */
    public void sendChat(String message) {
        var player = net.minecraft.client.main.MojangGame.serverPlayer;
        net.minecraft.client.main.Host.chat("<" + (player == null ? "?" : player.getName().getString()) + "> " + message);
    }

    /** The command tree the server announced; the start and tests may add to it. */
    public final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> commands = new com.mojang.brigadier.CommandDispatcher<>();

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.SharedSuggestionProvider> getCommands() { return commands; }

    /** The server's command tree: its commands are this client's tree. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handleCommands(net.minecraft.network.protocol.game.ClientboundCommandsPacket packet) {
        for (var node : packet.root().getChildren()) commands.getRoot().addChild((com.mojang.brigadier.tree.CommandNode) node);
    }

    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection(this);

    public net.minecraft.network.Connection getConnection() { return connection; }

    /** The server entry joined; null for the single-player world (the start and tests may set one). */
    public ServerData serverData;

    public ServerData getServerData() { return serverData; }
}
