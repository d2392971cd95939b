// Stand-in for the in-game HUD (InGameHud) under intermediary names: drawn once a frame.
package net.minecraft;

public class class_329 {
    public void method_1753(class_332 context, class_9779 tickCounter) {
    }
    public static java.lang.Object method_71644(java.lang.Object a0) { return null; }
    public net.minecraft.class_338 method_1743() { return null; }
    public net.minecraft.class_337 method_1740() { return null; }
}
