// Stand-in for the renderer's pipeline description (a name only; nothing is rendered).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {
    public static Builder builder() { return new Builder(); }

    /** The stand-in keeps a pipeline's name only; its other settings read as the game's defaults for block drawing. */
    public DepthStencilState getDepthStencilState() { return DepthStencilState.DEFAULT; }

    public ColorTargetState getColorTargetState() { return ColorTargetState.DEFAULT; }

    public net.minecraft.resources.Identifier getFragmentShader() { return net.minecraft.resources.Identifier.withDefaultNamespace("core/block"); }

    public com.mojang.renderpearl.api.pipeline.PrimitiveTopology getPrimitiveTopology() { return com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS; }

    public PolygonMode getPolygonMode() { return PolygonMode.FILL; }

    public boolean isCull() { return true; }

    public java.util.List<BindGroupLayout> getBindGroupLayouts() { return java.util.List.of(); }

    public net.minecraft.client.renderer.ShaderDefines getShaderDefines() { return net.minecraft.client.renderer.ShaderDefines.EMPTY; }

    public net.minecraft.resources.Identifier getVertexShader() { return net.minecraft.resources.Identifier.withDefaultNamespace("core/position_color"); }

    public com.mojang.renderpearl.api.vertex.VertexFormat getVertexFormatBinding(int slot) { return com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR; }

    /** How polygons are filled. */
    public enum PolygonMode { FILL, WIREFRAME }

    /** 26.1: a uniform the pipeline's shaders read, by name and type. */
    public record UniformDescription(String name, Object type, com.mojang.renderpearl.api.GpuFormat textureFormat) { }

    public com.mojang.renderpearl.api.vertex.VertexFormat getVertexFormat() { return getVertexFormatBinding(0); }

    public com.mojang.renderpearl.api.vertex.VertexFormat.Mode getVertexFormatMode() { return com.mojang.renderpearl.api.vertex.VertexFormat.Mode.valueOf(getPrimitiveTopology().name()); }

    public java.util.List<String> getSamplers() { return java.util.List.of(); }

    public java.util.List<UniformDescription> getUniforms() { return java.util.List.of(); }

    /** Shader defines: named values and bare flags. */
    public record ShaderDefines(java.util.Map<String, String> values, java.util.Set<String> flags) {}
    /** Collects the pipeline's settings; the stand-in keeps its location as the name. */
    public static class Builder {
        private String location = "";
        public Builder withLocation(net.minecraft.class_2960 id) { location = id.toString(); return this; }
        public Builder withLocation(net.minecraft.resources.Identifier id) { location = id.toString(); return this; }
        public Builder withVertexShader(net.minecraft.resources.Identifier id) { return this; }
        public Builder withFragmentShader(net.minecraft.resources.Identifier id) { return this; }
        public Builder withVertexBinding(int slot, com.mojang.renderpearl.api.vertex.VertexFormat format) { return this; }
        public Builder withPrimitiveTopology(com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology) { return this; }
        public Builder withColorTargetState(ColorTargetState state) { return this; }
        public Builder withDepthStencilState(DepthStencilState state) { return this; }
        public Builder withPolygonMode(PolygonMode mode) { return this; }
        public Builder withBindGroupLayout(Object layout) { return this; }
        public Builder withShaderDefine(String flag) { return this; }
        public Builder withShaderDefine(String name, float value) { return this; }
        public Builder withVertexShader(net.minecraft.class_2960 id) { return this; }
        public Builder withFragmentShader(net.minecraft.class_2960 id) { return this; }
        public Builder withUniform(String name, Object type) { return this; }
        public Builder withShaderDefine(String name, int value) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public Builder withSampler(String sampler) { return this; }
        public Builder withUniform(String name, Object type, com.mojang.renderpearl.api.GpuFormat format) { return this; }
        public Builder withDepthWrite(boolean write) { return this; }
        public Builder withBlend(BlendFunction blend) { return this; }
        public Builder withVertexFormat(Object format, Object mode) { return this; }
        public Builder withDepthTestFunction(com.mojang.blaze3d.platform.DepthTestFunction f) { return this; }
        public RenderPipeline build() { return new RenderPipeline(location); }
    }

}
