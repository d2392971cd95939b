// Stand-in for the game renderer (GameRenderer) under intermediary names: holds the camera.
package net.minecraft;

public class class_757 {
    private final class_4184 field_18765 = new class_4184();

    public void method_3188(class_9779 tickCounter) {
    }

    public class_4184 method_19418() {
        return this.field_18765;
    }
    public java.lang.Object field_4012;
    public static float method_3174(net.minecraft.class_1309 a0, float a1) { return 0; }
    public net.minecraft.class_308 method_71114() { return null; }
    public net.minecraft.class_11684 method_72911() { return null; }
    public net.minecraft.class_4608 method_22975() { return null; }
    public double method_32796() { return 0; }


}
