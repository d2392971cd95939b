// Stand-in for the game window (Window) under intermediary names: no native window here, so the handle is 0.
package net.minecraft;

public class class_1041 {
    /** The GLFW window handle; 0 when no native window exists. */
    public long method_4490() {
        return 0L;
    }

    /** Swaps the front and back buffers at the end of a frame. */
    public void method_15998(class_10219 capturer) {
    }
    public static int method_4495() { return 0; }
    public static int method_4489() { return 0; }
    public static int method_4506() { return 0; }
    public static double method_4480() { return 0; }
    public static int method_4486() { return 0; }
    public static int method_4502() { return 0; }
    public static double method_4507() { return 0; }


}
