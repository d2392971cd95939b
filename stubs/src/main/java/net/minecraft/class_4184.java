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
    public org.joml.Vector3fc method_19335() { return null; }
    public org.joml.Vector3fc method_19336() { return null; }
    public org.joml.Vector3fc method_35689() { return null; }
    public net.minecraft.class_243 method_71156() { return null; }
    public void method_19321(net.minecraft.class_638 a0, net.minecraft.class_1297 a1, boolean a2, boolean a3, float a4) {}


}
