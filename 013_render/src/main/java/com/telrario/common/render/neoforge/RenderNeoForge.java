/*
 * A client-only mod entrypoint that NeoForge constructs at load. Its constructor only calls
 * WorldRender.register().
 */
package com.telrario.common.render.neoforge;

import com.telrario.common.render.WorldRender;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * Entrypoint NeoForge invokes.
 */
@Mod(value = "telrario_render", dist = Dist.CLIENT)
public final class RenderNeoForge {
    public RenderNeoForge() {
        WorldRender.register();
    }
}
