// Stand-in for the server side of a player's connection: keeps what was sent and, for the local player, hands it to the
// client's connection; what the local client sends arrives at the handlers below.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements net.minecraft.network.PacketListener {
    public final ServerPlayer player;
    /** Every packet sent on this connection, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** The client end, where the player is the local one; null for others. */
    public net.minecraft.client.multiplayer.ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) {
        sent.add(packet);
        if (client != null) client.getConnection().receive(packet);
    }

    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection(this);

    public net.minecraft.network.Connection getConnection() { return connection; }

    @Override
    public net.minecraft.network.protocol.PacketFlow flow() { return net.minecraft.network.protocol.PacketFlow.SERVERBOUND; }

    /** The client asks to respawn its dead player: the server respawns it at the world spawn. */
    public void handleClientCommand(net.minecraft.network.protocol.game.ServerboundClientCommandPacket packet) {
        if (player.getHealth() <= 0f) net.minecraft.client.main.MojangGame.respawnPlayer();
    }

    /**
     * A use on an entity of the server's world: NeoForge's EntityInteract on the server, and Fabric's use-entity callback
     * with the intermediary side's server player and that entity (the one game's server runs both loaders' hooks).
     */
    public void handleInteract(net.minecraft.network.protocol.game.ServerboundInteractPacket packet) {
        var level = player.level();
        net.minecraft.world.entity.Entity target = null;
        for (var e : level.entities) if (e.getId() == packet.entityId()) target = e;
        if (target == null) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(player, level, packet.hand(), target));
        if (net.minecraft.client.main.IntermediaryGame.player == null) return;
        net.minecraft.class_1297 entity = new net.minecraft.class_1297(target.getUUID());
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker().interact(net.minecraft.client.main.IntermediaryGame.player, new net.minecraft.class_1937(),
            packet.hand() == net.minecraft.world.InteractionHand.MAIN_HAND ? net.minecraft.class_1268.field_5808 : net.minecraft.class_1268.field_5810, entity, new net.minecraft.class_3966(entity));
    }

    /**
     * A slot click on the client (the container click packet): carried out on the player's open menu when the click is
     * for it, and the menu's slots and cursor (with the inventory's where another menu is open) are sent back.
     */
    public void handleContainerClick(int containerId, int slot, int button, net.minecraft.world.inventory.ContainerInput input) {
        var menu = player.containerMenu;
        if (menu.containerId != containerId) return;
        menu.clicked(slot, button, input, player);
        for (var m : menu == player.inventoryMenu ? java.util.List.of(menu) : java.util.List.of(player.inventoryMenu, menu)) {
            java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
            for (var s : m.slots) items.add(s.getItem().copy());
            send(new net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket(m.containerId, m.incrementStateId(), items, m.getCarried().copy()));
        }
    }

    /** The client closed its menu: the player's own inventory is its menu again. */
    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.getContainerId()) player.closeContainer();
    }

    /**
     * A use on a block: within reach (with the game's slack of one block), a block with a menu opens it, a sign its editor,
     * else the item in the player's hand is used on the block (a block item places its block, which the clients are told of);
     * at the tick's end the client is told its actions up to the packet's sequence are handled, which ends their predictions.
     */
    public void handleUseItemOn(net.minecraft.network.protocol.game.ServerboundUseItemOnPacket packet) {
        net.minecraft.core.BlockPos pos = packet.getHitResult().getBlockPos();
        if (player.canInteractWithBlock(pos, 1.0)) {
            var level = player.level();
            var menu = level.getBlockState(pos).getMenuProvider(level, pos);
            var stack = player.getItemInHand(packet.getHand());
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, level, packet.getHand(), packet.getHitResult()));
            if (menu != null && !player.isSecondaryUseActive()) player.openMenu(menu);
            else if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign) player.openTextEdit(sign, true);
            else net.minecraft.client.multiplayer.MultiPlayerGameMode.use(level, player, packet.getHand(), stack, packet.getHitResult());
        }
        ackBlockChangesUpTo(packet.getSequence());
    }

    /** A use of the held item, looking where the client looked; its sequence is answered at the tick's end. */
    public void handleUseItem(net.minecraft.network.protocol.game.ServerboundUseItemPacket packet) {
        player.setYRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.getItemInHand(packet.hand()).use(player.level(), player, packet.hand());
        ackBlockChangesUpTo(packet.sequence());
    }

    /** The newest client action handled this tick, whose answer goes out at the tick's end; -1 when none. */
    private int ackBlockChangesUpTo = -1;

    public void ackBlockChangesUpTo(int sequence) { ackBlockChangesUpTo = Math.max(ackBlockChangesUpTo, sequence); }

    /** The end of the server's tick: the client is told its actions up to the newest handled one are answered (block-changed ack). */
    public void tick() {
        if (ackBlockChangesUpTo < 0) return;
        send(new net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket(ackBlockChangesUpTo));
        ackBlockChangesUpTo = -1;
    }

    /** The client selected a hotbar slot: the server's player holds it. */
    public void handleSetCarriedItem(net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket packet) {
        if (net.minecraft.world.entity.player.Inventory.isHotbarSlot(packet.getSlot())) player.getInventory().setSelectedSlot(packet.getSlot());
    }
}
