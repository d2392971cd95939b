// Stand-in for the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    public ClientInput input = new ClientInput();

    @Override
    public ClientLevel level() { return clientLevel; }
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /** The keys last sent to the server (the stand-in sends what is held each tick). */
    public net.minecraft.world.entity.player.Input getLastSentInput() { return lastSentInput; }

    /** The sign editor for one side of a sign, as the game opens it for this player. */
    public void openTextEdit(net.minecraft.world.level.block.entity.SignBlockEntity sign, boolean isFrontText) {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(new net.minecraft.client.gui.screens.inventory.SignEditScreen(sign, isFrontText, false));
    }

    /** The death screen's Respawn: the client asks the server to respawn this player. */
    public void respawn() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

    /** Shown in chat (or above the hotbar when overlay is set). */
    public void displayClientMessage(Component message, boolean overlay) {
        if (!overlay) net.minecraft.client.Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
        else net.minecraft.client.main.Host.chat("[action bar] " + message.getString());
    }

    private final net.minecraft.client.ClientRecipeBook recipeBook = new net.minecraft.client.ClientRecipeBook();

    public net.minecraft.client.ClientRecipeBook getRecipeBook() { return recipeBook; }

    /** The player a client makes for itself (a free camera's body, too), sharing the connection. */
    public LocalPlayer(net.minecraft.client.Minecraft mc, ClientLevel level, ClientPacketListener connection,
            net.minecraft.stats.StatsCounter stats, net.minecraft.client.ClientRecipeBook recipeBook,
            net.minecraft.world.entity.player.Input input, boolean wasSprinting, ChatAbilities chat) {
        this(level, mc.player != null ? mc.player.getGameProfile()
            : new GameProfile(java.util.UUID.randomUUID(), "Player"), connection);
        this.stats = stats;
        this.chat = chat;
    }

    /** The 26.3 form, with the item-use state. */
    public LocalPlayer(net.minecraft.client.Minecraft mc, ClientLevel level, ClientPacketListener connection,
            net.minecraft.stats.StatsCounter stats, net.minecraft.client.ClientRecipeBook recipeBook,
            net.minecraft.world.entity.player.Input input, boolean wasSprinting, ChatAbilities chat, ItemActivation activation) {
        this(mc, level, connection, stats, recipeBook, input, wasSprinting, chat);
    }

    private net.minecraft.stats.StatsCounter stats = new net.minecraft.stats.StatsCounter();
    private ChatAbilities chat = ChatAbilities.ALL;

    public net.minecraft.stats.StatsCounter getStats() { return stats; }

    public ChatAbilities chatAbilities() { return chat; }

    /** The operator level the server gave this player (the single-player host's owner has 4; tests may lower it). */
    public int permissionLevel = 4;

    public net.minecraft.server.permissions.PermissionSet permissions() { return new net.minecraft.server.permissions.PermissionSet(permissionLevel); }
}
