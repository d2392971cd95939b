package com.velratro.mixin;

import com.velratro.gui.LivePreview;
import com.velratro.module.CustomHand;
import com.velratro.module.FreeLook;
import com.velratro.module.ImpactCamera;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Кастомная рука: скрытие, своя анимация и вращение держимого предмета.
 */
@Mixin(class_759.class)
public abstract class ItemInHandRendererMixin {

    /** Фаза и сторона текущей руки — их читает обёртка отрисовки предмета. */
    @Unique private float velratro$phase;
    @Unique private float velratro$sign;
    /**
     * These three fields pass data from velratro$arm to velratro$item during the original call. They
     * are valid only inside that call.
     */
    @Unique private boolean velratro$spin;

    /**
     * Пока активен свободный обзор или идёт захват кадра, рука и предмет
     * от первого лица не рисуются.
     */
    @Inject(method = "method_22976", at = @At("HEAD"), cancellable = true)
    private void velratro$free(float partialTicks, class_4587 poseStack,
                             class_11659 submitNodeCollector, class_746 player, int combinedLight,
                             CallbackInfo ci) {
        if (FreeLook.active()
                || ImpactCamera.capturing()
                || LivePreview.capturing()) ci.cancel();
    }

    /**
     * The whole method is wrapped. The item wrap below runs inside the original call made here.
     */
    @WrapMethod(method = "method_3228")
    private void velratro$arm(class_742 player, float partialTicks, float attack,
                            class_1268 hand, float swingProgress, class_1799 item,
                            float equipProgress, class_4587 poseStack,
                            class_11659 submitNodeCollector, int combinedLight,
                            Operation<Void> original) {
        CustomHand m = CustomHand.INSTANCE;
        // Классифицируем один раз: вне рода итема — строго ваниллу.
        if (m == null || !m.applies(item)) {
            original.call(player, partialTicks, attack, hand, swingProgress, item,
                    equipProgress, poseStack, submitNodeCollector, combinedLight);
            return;
        }
        // Hidden means nothing is drawn. begin was not called yet, so no end is needed.
        if (m.hide.value) return;

        boolean mainHand = hand == class_1268.field_5808;
        // The off hand uses the arm opposite the main arm. sign is +1 for field_6183 and -1
        // otherwise.
        class_1306 currentArm = mainHand ? player.method_6068() : player.method_6068().method_5928();
        float sign = currentArm == class_1306.field_6183 ? 1 : -1;
        boolean spin = m.anim.index != 0;
        // Phase stays 0 when animation index is 0, so spin-dependent code sees a neutral value.
        float phase = spin ? m.phase(mainHand, swingProgress) : 0f;

        // begin runs before try, and end in finally pairs with it. The pose stack is left as begin
        // found it whatever the original call does.
        m.begin(poseStack, sign, phase);
        velratro$phase = phase;
        velratro$sign = sign;
        velratro$spin = spin;
        try {
            if (m.showArm.value && !item.method_31574(class_1802.field_8204) && !player.method_5767()) {
                // При анимации взмах руки обнулён — его заменяет вращение.
                m.arm(poseStack, submitNodeCollector, combinedLight, player, sign, equipProgress,
                        spin ? 0f : swingProgress);
            }
            // При анимации ванильный взмах отключён.
            original.call(player, partialTicks, attack, hand,
                    spin ? 0f : swingProgress, item, equipProgress,
                    poseStack, submitNodeCollector, combinedLight);
        } finally {
            // Reset so an item drawn outside a custom arm pass is never spun with stale values.
            velratro$spin = false;
            m.end(poseStack);
        }
    }

    /**
     * Предмет крутится тем же направлением и той же фазой, что и рука.
     */
    @WrapOperation(method = "method_3228", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_759;method_3233(" +
                    "Lnet/minecraft/class_1309;" +
                    "Lnet/minecraft/class_1799;" +
                    "Lnet/minecraft/class_811;" +
                    "Lnet/minecraft/class_4587;" +
                    "Lnet/minecraft/class_11659;I)V"))
    private void velratro$item(class_759 instance, class_1309 entity, class_1799 stack,
                             class_811 displayContext, class_4587 poseStack,
                             class_11659 submitNodeCollector, int i,
                             Operation<Void> original) {
        // Push and pop bracket the item so the spin transform does not reach later drawing.
        poseStack.method_22903();
        // No null check is needed here. velratro$spin is true only inside velratro$arm, which already
        // had a non-null instance.
        if (velratro$spin) CustomHand.INSTANCE.spin(poseStack, velratro$sign, velratro$phase);
        original.call(instance, entity, stack, displayContext, poseStack, submitNodeCollector, i);
        poseStack.method_22909();
    }
}
