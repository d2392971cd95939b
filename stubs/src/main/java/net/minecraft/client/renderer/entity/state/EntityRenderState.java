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
}
