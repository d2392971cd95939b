// Stand-in for the game's packet that opens the sign editor (26.2 shape).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public class ClientboundOpenSignEditorPacket implements Packet<Object> {
    private final BlockPos pos;
    private final boolean isFrontText;

    public ClientboundOpenSignEditorPacket(BlockPos pos, boolean isFrontText) {
        this.pos = pos;
        this.isFrontText = isFrontText;
    }

    public BlockPos getPos() { return pos; }

    public boolean isFrontText() { return isFrontText; }

    @Override
    public void applyToClient(net.minecraft.client.multiplayer.ClientPacketListener listener) { listener.handleOpenSignEditor(this); }
}
