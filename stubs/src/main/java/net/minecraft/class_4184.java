// Stand-in for the camera (Camera) under intermediary names: position and rotation the start or tests set.
package net.minecraft;

public class class_4184 {
    private class_243 pos = new class_243(0, 64, 0);
    private float yaw, pitch;

    public void set(class_243 pos, float yaw, float pitch) {
        this.pos = pos;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float method_19330() { return this.yaw; }
    public float method_19329() { return this.pitch; }
    public class_243 method_19326() { return this.pos; }
    public java.lang.Object method_19317() { return null; }
    private org.joml.Vector3f turned(float x, float y, float z) {
        return new org.joml.Quaternionf().rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0).transform(new org.joml.Vector3f(x, y, z));
    }
    /** Forward, up and left of the view. */
    public org.joml.Vector3fc method_19335() { return turned(0, 0, 1); }
    public org.joml.Vector3fc method_19336() { return turned(0, 1, 0); }
    public org.joml.Vector3fc method_35689() { return turned(1, 0, 0); }
    public net.minecraft.class_243 method_71156() { return this.pos; }
    /** Follows the focused entity: its eyes and view, backed off 4 blocks when detached (turned round when mirrored). */
    public void method_19321(net.minecraft.class_638 a0, net.minecraft.class_1297 a1, boolean a2, boolean a3, float a4) {
        if (a1 == null) return;
        this.detached = a2;
        float y = a1 instanceof class_746 p ? p.method_36454() : yaw, x = a1 instanceof class_746 p ? p.method_36455() : pitch;
        method_19325(a3 ? y + 180.0F : y, a3 ? -x : x);
        this.pos = a1.method_5836(a4);
        if (a2) {
            org.joml.Vector3fc f = method_19335();
            float d = method_19318(4.0F);
            this.pos = new class_243(pos.field_1352 - f.x() * d, pos.field_1351 - f.y() * d, pos.field_1350 - f.z() * d);
        }
    }

    private boolean detached;
    /** Whether the camera is away from the entity's eyes (third person). */
    public boolean method_19333() { return detached; }

    /** Sets the view direction. */
    public void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** How far the detached view may back off: all of it, as no blocks of the stand-in world stand in the way. */
    public float method_19318(float distance) {
        return distance;
    }


}
