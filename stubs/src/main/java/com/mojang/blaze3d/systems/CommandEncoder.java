// Stand-in for blaze3d's command encoder: keeps each texture write (region and bytes) so uploads can be checked; no GPU here.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CommandEncoder {
    /** One texture write: target, mip level, layer, region and the bytes written. */
    public record Write(GpuTexture texture, int mip, int layer, int x, int y, int width, int height, byte[] bytes) {}

    public final List<Write> writes = new ArrayList<>();

    public void writeToTexture(GpuTexture texture, ByteBuffer pixels, net.minecraft.class_1011.class_1012 format,
                               int mip, int layer, int x, int y, int width, int height) {
        if (texture.isClosed()) throw new IllegalStateException("Destination texture is closed");
        ByteBuffer src = pixels.duplicate();
        byte[] bytes = new byte[Math.min(src.remaining(), width * height * format.method_4335())];
        src.get(bytes);
        writes.add(new Write(texture, mip, layer, x, y, width, height, bytes));
    }

    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.blaze3d.textures.GpuTextureView color,
            java.util.Optional<?> clearColor, com.mojang.blaze3d.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    /** Writes bytes into a part of a buffer; a write past the slice or into a closed buffer fails as on the GPU. */
    public void writeToBuffer(com.mojang.blaze3d.buffers.GpuBufferSlice slice, ByteBuffer data) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer already closed");
        if (data.remaining() > slice.length()) throw new IllegalArgumentException("Cannot write more data than the slice allows");
    }
}
