// Stand-in for the game's gizmo style: stroke colour and width, fill colour.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int argb) { return new GizmoStyle(argb, 1.0F, 0); }

    public static GizmoStyle stroke(int argb, float width) { return new GizmoStyle(argb, width, 0); }

    public static GizmoStyle fill(int argb) { return new GizmoStyle(0, 0, argb); }

    public static GizmoStyle strokeAndFill(int stroke, float width, int fill) { return new GizmoStyle(stroke, width, fill); }
}
