/*
 * Shows a one-shot FxEffects style where the client player strikes a living entity. The static
 * attacked hook checks that the module is active, the target is living, is a player when
 * playersOnly is set, and passes WorldVisuals.seen; it then places the effect just above the box
 * center and moves it toward the player's eye before calling FxEffects.hit.
 */
package com.velratro.module;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import org.lwjgl.glfw.GLFW;

/**
 * Spawns a one-shot effect at the place where an entity is struck.
 */
public final class HitEffect extends Module {

    /**
     * Set by the constructor; attacked does nothing while it is null.
     */
    public static HitEffect INSTANCE;

    /**
     * The style index is passed unchanged to FxEffects.hit.
     */
    public final Setting.Mode style = new Setting.Mode("style", "Вид", 0, FxEffects.HIT);
    public final Setting.Bool playersOnly = new Setting.Bool("playersOnly", "Только по игрокам", false);

    public static void attacked(class_239 hit) {
        HitEffect self = INSTANCE;
        if (self == null || !self.isActive() || !(hit instanceof class_3966 ehr)
                || !(ehr.method_17782() instanceof class_1309 target)) {
            return;
        }
        if (self.playersOnly.value && !(target instanceof class_1657)) {
            return;
        }
        if (!WorldVisuals.seen(target)) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_243 eye = mc.field_1724.method_33571();
        // Raised by 15% of entity height: a 1.8-tall target puts the point 0.27 above its box
        // center.
        class_243 hitPoint = target.method_5829().method_1005().method_1031(
                0.0, target.method_17682() * 0.15, 0.0);
        // Pull the point toward the viewer so it sits on the near side of the body
        hitPoint = hitPoint.method_1019(eye.method_1020(hitPoint).method_1029().method_1021(target.method_17681() * 0.55));
        // The offset of 0.55 times entity width along the unit vector to the eye places it just
        // past the box's half-width.
        FxEffects.hit(hitPoint, self.style.index);
    }

    public HitEffect() {
        super("hiteffect", "Hit Effect", "Эффект на месте удара: искры, лава, лёд, пузырь и другие", "target");
        INSTANCE = this;
        keybind.key = GLFW.GLFW_KEY_UNKNOWN;
        for (Setting s : new Setting[]{style, playersOnly}) {
            settings.add(s);
        }
        finishSettings();
    }
}
