// Stand-in for the game's handle on one added gizmo: lets the caller draw it through walls.
package net.minecraft.gizmos;

public class GizmoProperties {
    public final String shape;
    private boolean alwaysOnTop;

    GizmoProperties(String shape) { this.shape = shape; }

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }

    public boolean alwaysOnTop() { return alwaysOnTop; }

    @Override
    public String toString() { return shape + (alwaysOnTop ? " on top" : ""); }
}
