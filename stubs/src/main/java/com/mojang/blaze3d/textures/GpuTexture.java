// Stand-in for blaze3d's GPU texture: records its label, usage, format and size; no GPU here.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(String label, int usage, TextureFormat format, int width, int height) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public TextureFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        // Only the flag is set here; the game's GL textures also free their GPU memory when
        // closed.
        closed = true;
    }
}
