/*
 * Draws SmoothGL's performance HUD and, when it is visible, the debug overlay text after the
 * in-world GUI render method returns, so both appear over the game view each frame.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.DebugOverlay;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.PerformanceHUD;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects SmoothGL's v6.5 Performance HUD rendering into Minecraft's normal in-world GUI,
 * so the HUD overlays the in-game view.
 */
@Mixin(class_329.class)
public class SmoothGLGuiMixin {

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("RETURN"))
    private void smoothgl$onRender(class_332 context, class_9779 tickCounter,
                                   CallbackInfo ci) {
        // The HUD is called every frame with the float from method_60636; the overlay is drawn
        // only when isVisible is true.
        PerformanceHUD.getInstance().render(context, tickCounter.method_60636());
        DebugOverlay overlay = DebugOverlay.getInstance();
        if (overlay.isVisible()) {
            int y = 2;
            // Each newline-separated line is drawn at x 200, starting at y 2 and 10 pixels apart,
            // so three lines land at y 2, 12 and 22, in white with shadow.
            for (String line : overlay.getOverlayText().split("\n")) {
                context.method_51433(class_310.method_1551().field_1772, line, 200, y, 0xFFFFFF, true);
                y += 10;
            }
        }
    }
}
