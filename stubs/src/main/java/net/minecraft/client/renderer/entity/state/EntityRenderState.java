// Stand-in for the game's extracted entity render state.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    public int lightCoords;
    public boolean isInvisible;
    public float shadowRadius;
    public final java.util.List<Object> shadowPieces = new java.util.ArrayList<>();
    public net.minecraft.network.chat.Component nameTag;
    public int outlineColor;

    /** One piece of ground an entity's shadow falls on. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, net.minecraft.world.phys.shapes.VoxelShape shape) {}

    /** A leash drawn between two points. */
    public static class LeashState {
        public net.minecraft.world.phys.Vec3 offset = net.minecraft.world.phys.Vec3.ZERO, start = net.minecraft.world.phys.Vec3.ZERO,
            end = net.minecraft.world.phys.Vec3.ZERO;
    }
}
