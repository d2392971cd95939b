// Stand-in for the game's extracted level render state (what one frame of the world draws from).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState> entityRenderStates = new java.util.ArrayList<>();
}
