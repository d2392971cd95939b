/*
 * Finds the main render target for a Minecraft instance by building a method handle on first use
 * and caching it in a static field. Where GameRenderer has mainRenderTarget, the handle reads
 * mc.gameRenderer and calls that; otherwise it calls Minecraft.getMainRenderTarget.
 */
package com.telrario.common.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

/** The main render target, taken from the game renderer where it lives there and from {@link Minecraft} otherwise. */
public final class Frames {
    private static MethodHandle mainTarget;

    private Frames() {}

    public static RenderTarget mainTarget(Minecraft mc) throws Throwable {
        if (mainTarget == null) {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType type = MethodType.methodType(RenderTarget.class);
            try {
                MethodHandle onRenderer = lookup.findVirtual(GameRenderer.class, "mainRenderTarget", type);
                // filterArguments feeds the gameRenderer getter into argument 0, so both branches
                // yield a handle that takes a Minecraft.
                mainTarget = MethodHandles.filterArguments(onRenderer, 0,
                        lookup.findGetter(Minecraft.class, "gameRenderer", GameRenderer.class));
            } catch (NoSuchMethodException older) {
                mainTarget = lookup.findVirtual(Minecraft.class, "getMainRenderTarget", type);
            }
        }
        return (RenderTarget) mainTarget.invoke(mc);
    }
}
