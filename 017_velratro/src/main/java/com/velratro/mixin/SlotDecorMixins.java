/*
 * Feeds item stacks and screen positions to SlotDecor.draw at the tail of two vanilla methods, so
 * the decorations land on top of what vanilla drew. Hotbar works out nine positions from the
 * screen size, while Container takes the position stored on each slot.
 */
package com.velratro.mixin;

import com.velratro.module.SlotDecor;

import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets SlotDecor draw over the hotbar slots and the slots of container screens. */
public final class SlotDecorMixins {
    @Mixin(class_329.class)
    public abstract static class Hotbar {
        @Inject(method = "method_1759", at = @At("TAIL"))
        private void velratro$hotbar(class_332 g, class_9779 partialTick, CallbackInfo ci) {
            class_310 mc = class_310.method_1551();
            // Nothing is drawn while field_1724 is null, because its inventory supplies the stacks
            // below.
            if (mc.field_1724 == null) return;
            int left = g.method_51421() / 2 - 90; //vanilla hotbar left edge
            for (int i = 0; i < 9; i++) {
                // Slots sit 20 apart. At a width of 320, left is 70, so slot 3 draws at x 132 and
                // at y equal to the height minus 19. The loop index also serves as the hotbar
                // index.
                SlotDecor.draw(g, left + i * 20 + 2, g.method_51443() - 19, mc.field_1724.method_31548().method_5438(i), i);
            }
        }
    }

    @Mixin(class_465.class)
    public abstract static class Container {
        @Inject(method = "method_2385", at = @At("TAIL"))
        private void velratro$slot(class_332 g, class_1735 slot, int mouseX, int mouseY, CallbackInfo ci) {
            class_310 mc = class_310.method_1551();
            // Player inventory slots pass their inventory index, all others -1.
            int hotbar = (mc.field_1724 != null && slot.field_7871 == mc.field_1724.method_31548()) ? slot.method_34266() : -1;
            SlotDecor.draw(g, slot.field_7873, slot.field_7872, slot.method_7677(), hotbar);
        }
    }
}
