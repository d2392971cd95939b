package com.brivezo.mixin.client;

import com.brivezo.compat.FlywheelGhosts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While FlywheelGhosts is drawing, Flywheel's visualization gate answers "no", so Flywheel does not take over
 * the block. Pseudo and require = 0 keep the target optional, so the mixin simply doesn't apply when Flywheel
 * is absent or the method is gone.
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl", remap = false)
public class FlywheelGhostMixin {
    /**
     * Static to match the target method; remap = false because Flywheel's names are not Minecraft
     * names.
     */
    @Inject(method = "supportsVisualization", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void buildprint$ghost(CallbackInfoReturnable<Boolean> cir) {
        // Outside a FlywheelGhosts draw, Flywheel's own answer stands.
        if (FlywheelGhosts.drawing()) cir.setReturnValue(false);
    }
}
