// Stand-in for the game's world renderer: each frame opens a per-frame gizmo collection.
package net.minecraft.client.renderer;

import net.minecraft.gizmos.Gizmos;

public class LevelRenderer {
    public Gizmos.TemporaryCollection collectPerFrameGizmos() { return new Gizmos.TemporaryCollection(); }
}
