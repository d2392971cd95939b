// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.commands.CommandEncoder: keeps each texture write (region and bytes) so uploads can be checked; no GPU here.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTexture;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CommandEncoder {
    /** One texture write: target, mip level, layer, region and the bytes written. */
    public record Write(GpuTexture texture, int mip, int layer, int x, int y, int width, int height, byte[] bytes) {}

    public final List<Write> writes = new ArrayList<>();

    /** Texture-to-texture copies, in order (nothing is on a GPU here). */
    public record Copy(GpuTexture from, GpuTexture to, int mip, int toX, int toY, int fromX, int fromY, int width, int height) {}

    public final List<Copy> copies = new ArrayList<>();

    public void copyTextureToTexture(GpuTexture from, GpuTexture to, int mip, int toX, int toY, int fromX, int fromY, int width, int height) {
        copies.add(new Copy(from, to, mip, toX, toY, fromX, fromY, width, height));
    }

    /** Without depth: an optional clear colour. */
    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView color, java.util.Optional<?> clearColor) {
        return createRenderPass(label, color, clearColor, null, java.util.OptionalDouble.empty());
    }

    /** Clears a colour texture to an ARGB colour and a depth texture to a depth (recorded; nothing is on a GPU here). */
    public record Clear(GpuTexture color, int argb, GpuTexture depth, double depthValue) {}

    public final List<Clear> clears = new ArrayList<>();

    public void clearColorAndDepthTextures(GpuTexture color, int argb, GpuTexture depth, double depthValue) {
        clears.add(new Clear(color, argb, depth, depthValue));
    }

    /** The colour as RGBA floats. */
    public void clearColorAndDepthTextures(GpuTexture color, org.joml.Vector4fc rgba, GpuTexture depth, double depthValue) {
        int argb = Math.round(rgba.w() * 255) << 24 | Math.round(rgba.x() * 255) << 16 | Math.round(rgba.y() * 255) << 8 | Math.round(rgba.z() * 255);
        clearColorAndDepthTextures(color, argb, depth, depthValue);
    }

    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView color,
            java.util.Optional<?> clearColor, com.mojang.renderpearl.api.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    /** Writes bytes into a part of a buffer; a write past the slice or into a closed buffer fails as on the GPU. */
    public void writeToBuffer(com.mojang.renderpearl.api.buffers.GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer already closed");
        if (data.remaining() > slice.length()) throw new IllegalArgumentException("Cannot write more data than the slice allows");
    }
}
