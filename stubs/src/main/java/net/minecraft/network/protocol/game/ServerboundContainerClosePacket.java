// Stand-in for the game's container-close packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<Object> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) { this.containerId = containerId; }

    public int getContainerId() { return containerId; }

    @Override
    public void applyToServer(net.minecraft.server.network.ServerGamePacketListenerImpl listener) { listener.handleContainerClose(this); }
}
