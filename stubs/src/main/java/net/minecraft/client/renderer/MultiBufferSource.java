// Stand-in for the game's vertex buffer source (26.1 picture-in-picture drawing): nothing is buffered.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    com.mojang.blaze3d.vertex.VertexConsumer getBuffer(net.minecraft.client.renderer.rendertype.RenderType type);

    class BufferSource implements MultiBufferSource {
        /** Counts the vertices handed in; nothing is drawn. */
        public int vertices;

        /**
         * Empty here; the game's buffer source draws what it has batched and then clears it.
         */
        public void endBatch() {}

        public void endBatch(net.minecraft.client.renderer.rendertype.RenderType type) {}

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(net.minecraft.client.renderer.rendertype.RenderType type) {
            return new com.mojang.blaze3d.vertex.VertexConsumer() {
                @Override
                public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
                    vertices++;
                    return this;
                }

                @Override
                public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            };
        }
    }
}
