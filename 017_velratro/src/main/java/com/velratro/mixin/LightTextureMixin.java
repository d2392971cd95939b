package com.velratro.mixin;

import com.velratro.module.Fullbright;

import net.minecraft.class_1291;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_6880;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Fullbright через Ночное зрение: световая карта считается так, будто эффект
 * активен на полную силу.
 */
@Mixin(class_765.class)
public abstract class LightTextureMixin {

    /**
     * Проверка эффекта Ночного зрения отвечает «да», пока режим модуля включён.
     */
    @Redirect(method = "method_3313",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_746;method_6059(Lnet/minecraft/class_6880;)Z",
                    ordinal = 0))
    private boolean velratro$hasEffect(class_746 player,
                                     class_6880<class_1291> effect) {
        // Only the first effect check (ordinal 0) in method_3313 is redirected, and only for
        // field_5925. Any other effect queries the player normally.
        Fullbright f = Fullbright.INSTANCE;
        if (f != null && f.nightVisionActive() && effect == class_1294.field_5925) return true;
        return player.method_6059(effect);
    }

    /**
     * Без настоящего эффекта сила Ночного зрения берётся полной.
     */
    @Redirect(method = "method_3313", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_757;method_3174(Lnet/minecraft/class_1309;F)F"))
    private float velratro$scale(class_1309 entity, float path) {
        // Full strength 1 is used only when forced and the entity lacks the real effect. With a
        // real effect, the vanilla scale is kept.
        Fullbright f = Fullbright.INSTANCE;
        if (f != null && f.nightVisionActive() && !entity.method_6059(class_1294.field_5925)) return 1f;
        return class_757.method_3174(entity, path);
    }
}
