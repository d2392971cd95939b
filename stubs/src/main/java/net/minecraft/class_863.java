// Stand-in for the debug renderer (DebugRenderer) under intermediary names: each frame after the level, the entity hitboxes while their debug entry is on (nothing is drawn).
package net.minecraft;

public class class_863 {
    private final class_12155 hitboxes = new class_12155();

    /** Emits the frame's debug shapes for the camera at x y z. */
    public void method_23099(class_4604 frustum, double x, double y, double z, float tickDelta) {
        class_310 mc = class_310.method_1551();
        if (mc.field_61504 == null || !mc.field_61504.method_72772(class_11631.field_61581)) return;
        for (class_1297 e : mc.field_1687.method_18112()) hitboxes.method_75432(e, tickDelta, false);
        for (class_1297 p : mc.field_1687.method_18456()) hitboxes.method_75432(p, tickDelta, false);
    }
}
