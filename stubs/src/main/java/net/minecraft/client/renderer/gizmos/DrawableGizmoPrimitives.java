// Stand-in for the game's debug gizmo primitives, drawn in groups.
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    /** One group of primitives drawn together. */
    public static class Group {
    }
}
