/*
 * Adds a cancellable hook at the head of the chest renderer's render method, which reads
 * SmoothGLV65GUI.enableFastChests before the render body runs.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.SmoothGLV65GUI;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_826;
import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fast Chest Renderer hook on the chest renderer's render method.
 */
@Mixin(class_826.class)
public abstract class FastChestRendererMixin
        implements class_827<class_2595> {

    /**
     * The handler receives the render method's arguments (block entity, partial ticks, pose stack,
     * buffer source, light and overlay) plus the CallbackInfo through which cancellation would go.
     */
    @Inject(
            method = "method_3569(Lnet/minecraft/class_2586;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;II)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void smoothgl$onRenderChest(class_2586 blockEnt, float partialTicks,
                                        class_4587 poseStack,
                                        class_4597 buffer,
                                        int light, int overlay, CallbackInfo ci) {
        // With the flag off the hook returns at once and rendering proceeds as normal.
        if (!SmoothGLV65GUI.enableFastChests) {
            return;
        }
    }
}
