// Stand-in for the game's per-frame buffer sources (main, outline, crumbling); nothing is drawn from them.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource outlineBufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource outlineBufferSource() { return outlineBufferSource; }

    public MultiBufferSource.BufferSource crumblingBufferSource() { return crumblingBufferSource; }
}
