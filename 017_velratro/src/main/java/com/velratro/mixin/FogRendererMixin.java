package com.velratro.mixin;

import com.velratro.module.CleanView;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands out the start slice of the fog buffer instead of the computed fog data
 *  while {@link CleanView}'s {@code noFog} is on. */
@Mixin(class_758.class)
public abstract class FogRendererMixin {
    @Shadow @Final private GpuBuffer field_60097;

    /**
     * HEAD and cancellable. With noFog on, the computation is skipped and the slice from offset 0
     * with length field_60096 is returned; otherwise the method runs unchanged.
     */
    @Inject(method = "method_71109", at = @At("HEAD"), cancellable = true)
    private void velratro$clearFog(class_758.class_4596 state,
                                 CallbackInfoReturnable<GpuBufferSlice> out) {
        if (CleanView.noFog())
            out.setReturnValue(this.field_60097.slice(0L, class_758.field_60096));
    }
}
