// Stand-in for the renderer's pipeline description (a name only; nothing is rendered).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
    public static Builder builder() { return new Builder(); }
    /** Collects the pipeline's settings; the stand-in keeps its location as the name. */
    public static class Builder {
        private String location = "";
        public Builder withLocation(net.minecraft.class_2960 id) { location = id.toString(); return this; }
        public Builder withVertexShader(net.minecraft.class_2960 id) { return this; }
        public Builder withFragmentShader(net.minecraft.class_2960 id) { return this; }
        public Builder withUniform(String name, Object type) { return this; }
        public Builder withShaderDefine(String name, int value) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withDepthWrite(boolean write) { return this; }
        public Builder withBlend(BlendFunction blend) { return this; }
        public Builder withVertexFormat(Object format, Object mode) { return this; }
        public Builder withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction f) { return this; }
        public RenderPipeline build() { return new RenderPipeline(location); }
    }

}
