// Stand-in for the game's tab-list header/footer packet.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundTabListPacket(Component header, Component footer) implements Packet<Object> {
    /**
     * The game treats empty text as none.
     */
    @Override
    public void applyToClient(ClientPacketListener listener) {
        listener.tabHeader = header;
        listener.tabFooter = footer;
    }
}
