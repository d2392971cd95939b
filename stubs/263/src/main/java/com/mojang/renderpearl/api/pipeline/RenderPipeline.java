// Stand-in for the 26.3 GPU API's com.mojang.renderpearl.api.pipeline.RenderPipeline: a pipeline description (a name only; nothing is rendered).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {
    public static Builder builder() { return new Builder(); }

    /** The stand-in keeps a pipeline's name only; its other settings read as the game's defaults for block drawing. */
    public DepthStencilState getDepthStencilState() { return DepthStencilState.DEFAULT; }

    public ColorTargetState getColorTargetState() { return ColorTargetState.DEFAULT; }

    /** 26.3: one colour target state per output. */
    public java.util.List<ColorTargetState> getColorTargetStates() { return java.util.List.of(getColorTargetState()); }

    /** 26.3: the shaders by stage. */
    public java.util.Map<ShaderType, net.minecraft.resources.Identifier> getShaders() {
        return java.util.Map.of(ShaderType.VERTEX, getVertexShader(), ShaderType.FRAGMENT, getFragmentShader());
    }

    public net.minecraft.resources.Identifier getFragmentShader() { return net.minecraft.resources.Identifier.withDefaultNamespace("core/block"); }

    public com.mojang.renderpearl.api.pipeline.PrimitiveTopology getPrimitiveTopology() { return com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS; }

    public PolygonMode getPolygonMode() { return PolygonMode.FILL; }

    public boolean isCull() { return true; }

    public java.util.List<BindGroupLayout> getBindGroupLayouts() { return java.util.List.of(); }

    public net.minecraft.client.renderer.ShaderDefines getShaderDefines() { return net.minecraft.client.renderer.ShaderDefines.EMPTY; }

    /**
     * Every pipeline here reports core/position_color as its vertex shader and core/block as its
     * fragment shader, whatever the builder got; a real pipeline returns the shaders it was built
     * with.
     */
    public net.minecraft.resources.Identifier getVertexShader() { return net.minecraft.resources.Identifier.withDefaultNamespace("core/position_color"); }

    /**
     * Any slot gives POSITION_COLOR here, because withVertexBinding discards its format; the real
     * pipeline returns the format bound at that slot.
     */
    public com.mojang.renderpearl.api.vertex.VertexFormat getVertexFormatBinding(int slot) { return com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR; }

    /** How polygons are filled. */
    public enum PolygonMode { FILL, WIREFRAME }

    /** Collects the pipeline's settings; the stand-in keeps its location as the name. */
    public static class Builder {
        private String location = "";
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
        public Builder withShaderDefine(String name, int value) { return this; }
        public Builder withCull(boolean cull) { return this; }
        public RenderPipeline build() { return new RenderPipeline(location); }
    }

}
