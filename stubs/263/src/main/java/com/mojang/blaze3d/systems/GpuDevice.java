// 26.3 form of the game class com.mojang.blaze3d.systems.GpuDevice, a stand-in: makes texture records and the command encoder; no GPU here.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuTexture createTexture(java.util.function.Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    /**
     * The depth or layer count and the mip levels are ignored here, unlike the game's device,
     * which creates the texture with them.
     */
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    /** What the device can do; the stand-in reports a common desktop limit. */
    public record Limits(int maxTextureSize) {}

    public record DeviceInfo(Limits limits) {}

    /**
     * This is fixed at 16384 here; the game's device reports the driver's limit.
     */
    public DeviceInfo getDeviceInfo() { return new DeviceInfo(new Limits(16384)); }

    public int getMaxTextureSize() { return getDeviceInfo().limits().maxTextureSize(); }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }

    public com.mojang.renderpearl.api.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, long size) {
        return new com.mojang.renderpearl.api.buffers.GpuBuffer(size);
    }

    public com.mojang.renderpearl.api.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, java.nio.ByteBuffer data) {
        return new com.mojang.renderpearl.api.buffers.GpuBuffer(data.remaining());
    }
}
