/*
 * Invoker that lets other code call class_759's method_3228 directly with the ten listed
 * arguments. The declared parameter order must match the target method's order for the call to
 * resolve.
 */
package com.velratro.mixin;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_759.class)
public interface ItemInHandRendererInvoker {
    /** Отрисовка руки с предметом. */
    @Invoker("method_3228")
    void velratro$renderArm(
            class_742 player,
            float tickDelta,
            float pitch,
            class_1268 hand,
            float swingProgress,
            class_1799 stack,
            float equipProgress,
            class_4587 poseStack,
            class_11659 submitNodeCollector,
            int packedLight
    );
}
