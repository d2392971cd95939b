// Stand-in for the game's world renderer: each frame opens a per-frame gizmo collection.
package net.minecraft.client.renderer;

import net.minecraft.gizmos.Gizmos;

public class LevelRenderer {
    /** Size of the world's own targets, set when the window or world scale changes. */
    public int width, height;

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Gizmos.TemporaryCollection collectPerFrameGizmos() { return new Gizmos.TemporaryCollection(); }

    /** What the world's draws of the frame read, extracted at its start. */
    public net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();

    private final net.minecraft.client.renderer.extract.LevelExtractor levelExtractor = new net.minecraft.client.renderer.extract.LevelExtractor();

    /** Extracts the frame's state before the world is drawn: the camera's position and the visible entities. */
    public void extractLevel(net.minecraft.client.DeltaTracker deltaTracker, net.minecraft.client.Camera camera, float partialTick) {
        levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();
        levelRenderState.cameraRenderState.pos = camera.position();
        levelRenderState.cameraRenderState.initialized = true;
        levelExtractor.extractVisibleEntities(camera, new net.minecraft.client.renderer.culling.Frustum(), deltaTracker, levelRenderState);
    }
}
