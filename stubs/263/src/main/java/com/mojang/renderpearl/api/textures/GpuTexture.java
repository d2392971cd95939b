// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.textures.GpuTexture: records its label, usage, format and size; no GPU here.
package com.mojang.renderpearl.api.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final com.mojang.renderpearl.api.GpuFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, int usage, com.mojang.renderpearl.api.GpuFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public com.mojang.renderpearl.api.GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        // Closing only sets the flag here, while a real texture also frees its GPU memory.
        closed = true;
    }
}
