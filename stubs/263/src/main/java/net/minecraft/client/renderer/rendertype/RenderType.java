// 26.3 form of the game class net.minecraft.client.renderer.rendertype.RenderType, a stand-in: a named way of drawing vertices (its pipeline and textures).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    /** Its draw state: the textures bound by sampler name (no texture for untextured types). */
    private final CompositeState state;

    public RenderType(String name) { this(name, null); }

    /** A type drawing with one texture on Sampler0. */
    public RenderType(String name, net.minecraft.resources.Identifier texture) {
        this.name = name;
        this.state = new CompositeState(texture == null ? java.util.Map.of() : java.util.Map.of("Sampler0", new TextureBinding(texture)));
    }

    /** The game's composite draw state; here only its textures. */
    static final class CompositeState {
        private final java.util.Map<String, TextureBinding> textures;

        CompositeState(java.util.Map<String, TextureBinding> textures) { this.textures = textures; }
    }

    /** A bound texture. */
    public record TextureBinding(net.minecraft.resources.Identifier location) {}

    public String name() { return name; }

    @Override
    public String toString() { return name; }

    /** The pipeline drawn with: named after the type, with the blended colour target translucent types use. */
    public com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline() { return new com.mojang.renderpearl.api.pipeline.RenderPipeline(name); }

    public com.mojang.renderpearl.api.vertex.VertexFormat format() { return com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK; }

    /** Ready to draw, with no transparency set, transforms, scissor or textures. */
    public PreparedRenderType prepare() {
        return new PreparedRenderType(name, pipeline(), null, null, new com.mojang.blaze3d.systems.ScissorState(), java.util.List.of());
    }
}
