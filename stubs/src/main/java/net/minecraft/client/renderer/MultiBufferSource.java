// Stand-in for the game's vertex buffer source (26.1 picture-in-picture drawing): nothing is buffered.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
