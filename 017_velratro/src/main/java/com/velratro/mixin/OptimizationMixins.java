/*
 * Groups seven mixins, each a nested static class aimed at a different target, that let
 * Optimization and CleanView skip or adjust rendering work. Fps rewrites a computed integer after
 * the fact. The other six act at HEAD: when their module query says no, they force false or null,
 * or they cancel the method. Otherwise the original runs unchanged. The private constructor keeps
 * the outer class from being instantiated.
 */
package com.velratro.mixin;

import com.velratro.module.CleanView;
import com.velratro.module.Optimization;

import net.minecraft.class_10260;
import net.minecraft.class_1059;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_1297;
import net.minecraft.class_2586;
import net.minecraft.class_368;
import net.minecraft.class_374;
import net.minecraft.class_4604;
import net.minecraft.class_507;
import net.minecraft.class_824;
import net.minecraft.class_898;
import net.minecraft.class_9919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class OptimizationMixins {

    private OptimizationMixins() {}

    @Mixin(class_9919.class)
    public abstract static class Fps {
        @Inject(method = "method_61937", at = @At("RETURN"), cancellable = true)
        private void velratro$limit(CallbackInfoReturnable<Integer> cir) {
            // At RETURN the original value already exists, so fpsLimit receives it and its result
            // replaces it on every call.
            cir.setReturnValue(Optimization.fpsLimit(cir.getReturnValue()));
        }
    }

    @Mixin(class_898.class)
    public abstract static class Entities {
        @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
        private <E extends class_1297> void velratro$cull(E entity, class_4604 frustum,
                                                        double camX, double camY, double camZ,
                                                        CallbackInfoReturnable<Boolean> cir) {
            // This can only remove entities: when shouldDraw returns false the original never
            // runs. When it returns true, the original decides as usual, so entities the original
            // rejects are never added back.
            if (!Optimization.shouldDraw(entity, camX, camY, camZ)) cir.setReturnValue(false);
        }
    }

    @Mixin(class_824.class)
    public abstract static class BlockEntities {
        @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true)
        private void velratro$far(class_2586 blockEntity, float partialTick,
                                class_11683.class_11792 camera,
                                CallbackInfoReturnable<class_11954> cir) {
            // Only the method_11016 value of the block entity reaches the check. Returning null in
            // place of a class_11954 skips the original body.
            if (!Optimization.shouldDrawBlockEntity(blockEntity.method_11016())) {
                cir.setReturnValue(null);
            }
        }
    }

    @Mixin(class_374.class)
    public abstract static class Toasts {
        @Inject(method = "method_1999", at = @At("HEAD"), cancellable = true)
        private void velratro$none(class_368 toast, CallbackInfo ci) {
            // Cancelling drops the class_368 before method_1999 does anything with it.
            if (CleanView.hideToasts()) ci.cancel();
        }
    }

    @Mixin(class_507.class)
    public abstract static class RecipeBook {
        @Inject(method = "method_2605", at = @At("HEAD"), cancellable = true)
        private void velratro$hidden(CallbackInfoReturnable<Boolean> cir) {
            // RecipeBook and RecipeButton read the same hideRecipeBook flag, so the two always
            // switch together.
            if (CleanView.hideRecipeBook()) cir.setReturnValue(false);
        }
    }

    @Mixin(class_10260.class)
    public abstract static class RecipeButton {
        @Inject(method = "method_64512", at = @At("HEAD"), cancellable = true)
        private void velratro$noButton(CallbackInfo ci) {
            if (CleanView.hideRecipeBook()) ci.cancel();
        }
    }

    @Mixin(class_1059.class)
    public abstract static class Textures {
        @Inject(method = "method_4612", at = @At("HEAD"), cancellable = true)
        private void velratro$noAnimation(CallbackInfo ci) {
            // While texturesAnimated() is false, the whole method_4612 body is skipped on every
            // call.
            if (!Optimization.texturesAnimated()) ci.cancel();
        }
    }
}
