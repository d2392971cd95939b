// Stand-in for the game's player movement packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<Object> {
    protected final double x, y, z;
    protected final float yRot, xRot;
    protected final boolean onGround, horizontalCollision, hasPos, hasRot;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
            boolean horizontalCollision, boolean hasPos, boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public float getYRot(float fallback) { return hasRot ? yRot : fallback; }

    public float getXRot(float fallback) { return hasRot ? xRot : fallback; }

    public boolean hasRotation() { return hasRot; }

    /** The server moves its player where the client says it is. */
    @Override
    public void applyToServer(net.minecraft.server.network.ServerGamePacketListenerImpl listener) {
        // Only a positioned packet moves the player, snapped there unchecked, so rotation-only
        // packets and onGround do nothing here; the game's server checks moves and applies
        // rotation alone.
        if (hasPos) listener.player.snapTo(x, y, z, getYRot(listener.player.getYRot()), getXRot(listener.player.getXRot()));
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            super(0, 0, 0, yRot, xRot, onGround, horizontalCollision, false, true);
        }
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, yRot, xRot, onGround, horizontalCollision, true, true);
        }
    }
}
