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
}
