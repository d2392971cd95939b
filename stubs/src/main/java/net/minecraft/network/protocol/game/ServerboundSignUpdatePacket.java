// Stand-in for the game's sign text packet.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike the game's packet, this one passes itself to no sign-update handler on the server.
 */
public class ServerboundSignUpdatePacket implements Packet<Object> {
    private final BlockPos pos;
    private final boolean isFrontText;
    private final String[] lines;

    public ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String l1, String l2, String l3, String l4) {
        this.pos = pos;
        this.isFrontText = isFrontText;
        this.lines = new String[] {l1, l2, l3, l4};
    }

    public BlockPos getPos() { return pos; }

    public boolean isFrontText() { return isFrontText; }

    public String[] getLines() { return lines; }
}
