// Stand-in for the screen effect renderer (ScreenEffectRenderer) under intermediary names: the overlays over the first-person view (nothing is drawn).
package net.minecraft;

public class class_4603 {
    /** The overlays for the player: fire while it burns, water while its eyes are under water. */
    public void render(class_310 mc, class_4587 pose, class_4597 buffers) {
        if (mc.field_1724.method_5809()) method_23070(pose, buffers, null);
        if (mc.field_1724.method_5869()) method_23069(mc, pose, buffers);
    }

    /** The fire overlay. */
    public static void method_23070(class_4587 pose, class_4597 buffers, class_1058 sprite) {}

    /** The water overlay. */
    public static void method_23069(class_310 mc, class_4587 pose, class_4597 buffers) {}
}
