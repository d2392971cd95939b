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

    /** Whether the block is within the player's interaction range from its eyes, widened by the slack. */
    public boolean canInteractWithBlock(net.minecraft.core.BlockPos pos, double slack) {
        double range = blockInteractionRange() + slack;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    private int containerCounter;

    /** Opens the provider's menu: the player's container is it, and the client is told with its id, type and title, then its slots. */
    public void openMenu(net.minecraft.world.MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return;
        containerMenu = menu;
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName()));
        java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
        for (net.minecraft.world.inventory.Slot slot : menu.slots) items.add(slot.getItem().copy());
        connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, menu.getCarried().copy()));
    }

    /** Asks the client to edit a sign's text (its front or back). */
    public void openTextEdit(net.minecraft.world.level.block.entity.SignBlockEntity sign, boolean front) {
        connection.send(new net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket(sign.getBlockPos(), front));
    }

    /** A system line to this player: sent to its client where it has one. */
    public void sendSystemMessage(Component message) {
        if (connection.client != null) connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, false));
        else net.minecraft.client.main.Host.chat(message.getString());
    }
}
