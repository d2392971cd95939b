// Stand-in for the game renderer (GameRenderer) under intermediary names: holds the camera.
package net.minecraft;

public class class_757 {
    private final class_4184 field_18765 = new class_4184();
    /** The core shader program its draws use, loaded with the renderer as the game loads its programs (nothing is compiled). */
    public final class_5944 program = new class_5944();

    /** Renders the world: the camera follows the player; the view is tilted, bobbed and projected; the level renderer's pass, then the hands and the view's overlays (nothing is drawn). */
    public void method_3188(class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        float delta = tickCounter.method_60636();
        class_5498 view = mc.field_1690.method_31044();
        field_18765.method_19321(mc.field_1687, mc.field_1724, !view.method_31034(), view == class_5498.field_26666, delta);
        class_4587 pose = new class_4587();
        method_3198(pose, delta);
        method_3186(pose, delta);
        this.projection = method_22973(method_3196(field_18765, delta, true));
        mc.field_1769.method_22710(tickCounter, field_18765, projection);
        // the first-person hands and the overlays over the view
        if (!field_18765.method_19333()) {
            field_4012.method_22976(delta, new class_4587(), new class_11661(), mc.field_1724, 0xF000F0);
            screenEffects.render(mc, new class_4587(), new class_4597.class_4598());
        }
    }
    private final class_765 lightTexture = new class_765();
    private final class_4608 overlayTexture = new class_4608();
    private final class_4603 screenEffects = new class_4603();
    /** The light texture. */
    public class_765 method_22974() { return lightTexture; }
    /** The projection of the last rendered world. */
    public org.joml.Matrix4f projection = new org.joml.Matrix4f();

    /** The field of view in degrees: the option's value. */
    public float method_3196(class_4184 camera, float delta, boolean changingFov) {
        return class_310.method_1551().field_1690.method_41808().method_41753();
    }

    /** Tilts the view while the player is hurt (the stand-in's player never is). */
    public void method_3198(class_4587 pose, float delta) {
    }

    /** Bobs the view as the player walks (the stand-in's player does not walk). */
    public void method_3186(class_4587 pose, float delta) {
    }

    public class_4184 method_19418() {
        return this.field_18765;
    }
    public class_759 field_4012 = new class_759();
    /** The night vision's strength: full while the effect is on. */
    public static float method_3174(net.minecraft.class_1309 a0, float a1) { return a0 instanceof class_746 p && p.method_6059(class_1294.field_5925) ? 1F : 0F; }
    public net.minecraft.class_308 method_71114() { return null; }
    public net.minecraft.class_11684 method_72911() { return null; }
    public net.minecraft.class_4608 method_22975() { return overlayTexture; }
    public double method_32796() { return 0; }
    /** The post-effect pool the renderer's effects draw through. */
    private final class_9920 field_53066 = new class_9920();

    /** The projection for a field of view in degrees, at the window's aspect ratio. */
    public org.joml.Matrix4f method_22973(float fov) {
        class_310 mc = class_310.method_1551();
        float aspect = mc == null ? 16F / 9F : (float) mc.method_22683().method_4489() / mc.method_22683().method_4506();
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov), aspect, 0.05F, 256.0F);
    }

    /** Renders one frame's world while one is joined (in the start the HUD and the open screen are drawn beside it). */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) return;
        lightTexture.method_3313(tickCounter.method_60636());
        method_3188(tickCounter);
    }


}
