/*
 * Adds hooks to the container screen class_465: it exposes four protected layout ints through
 * ContainerInfo and gives ItemScroller and ChestTools a per-frame call after vanilla rendering.
 * ChestTools also gets the first look at mouse clicks before vanilla handles them.
 */
package com.velratro.mixin;

import com.velratro.module.ChestTools;
import com.velratro.module.ContainerInfo;
import com.velratro.module.ItemScroller;

import net.minecraft.class_11909;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_465.class)
public abstract class ItemScrollerMixin implements ContainerInfo {

    @Shadow protected int field_2776; // leftPos
    @Shadow protected int field_2800; // topPos
    @Shadow protected int field_2792; // imageWidth
    @Shadow protected int field_2779; // imageHeight

    /**
     * These four getters return the shadowed fields directly, so callers see live values from the
     * current screen.
     */
    @Override public int bl$left() { return field_2776; }
    @Override public int bl$top()  { return field_2800; }
    @Override public int bl$w()    { return field_2792; }
    @Override public int bl$h()    { return field_2779; }

    /**
     * Runs at TAIL, so the scroller frame and ChestTools drawing happen after, and on top of, the
     * vanilla screen.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void velratro$render(class_332 g, int mx, int my, float dt, CallbackInfo ci) {
        class_465<?> s =
                (class_465<?>) (Object) this;
        ItemScroller scroller = ItemScroller.INSTANCE;
        // ChestTools.render is called even when ItemScroller.INSTANCE is null.
        if (scroller != null) scroller.frame(s);
        ChestTools.render(g, s);
    }

    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void velratro$click(class_11909 ev, boolean dbl,
                              CallbackInfoReturnable<Boolean> cir) {
        class_465<?> s =
                (class_465<?>) (Object) this;
        // A true result sets the return value, which cancels the vanilla click handler and reports
        // the click as consumed. A false result lets vanilla run.
        if (ChestTools.click(s, ev.comp_4798(), ev.comp_4799(),
                ev.method_74245()))
            cir.setReturnValue(true);
    }
}
