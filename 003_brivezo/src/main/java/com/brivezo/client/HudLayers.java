package com.brivezo.client;

import com.brivezo.client.debug.Profiler;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.Identifier;

/**
 * BuildPrint's in-game HUD layers, registered through {@link ClientHooks} and wrapped in
 * {@link Profiler} sections so each layer's cost is timed individually.
 */
public final class HudLayers {

    /** A client HUD layer, drawing through {@link Gfx}. */
    @FunctionalInterface
    public interface Layer {
        void render(Gfx gfx, DeltaTracker delta);
    }

    private HudLayers() {
    }

    /** Registers {@code layer} as {@code buildprint:<path>}, timed under {@code hud.<path>}. */
    public static void add(String path, Layer layer) {
        // Built once per registration rather than once per frame.
        String section = "hud." + path;
        ClientHooks.hudLayer(Identifier.fromNamespaceAndPath("buildprint", path),
                (g, delta) -> {
                    // The timed span covers the ExtractorGfx wrap as well as the layer's own
                    // drawing.
                    long t = Profiler.start();
                    layer.render(ExtractorGfx.of(g), delta);
                    Profiler.stop(section, t);
                });
    }
}
