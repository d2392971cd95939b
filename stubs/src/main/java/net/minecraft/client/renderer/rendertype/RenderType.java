// Stand-in for the game's render type: a named way of drawing vertices (its pipeline and textures).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    public RenderType(String name) { this.name = name; }

    public String name() { return name; }

    @Override
    public String toString() { return name; }

    /** The pipeline drawn with: named after the type, with the blended colour target translucent types use. */
    public com.mojang.blaze3d.pipeline.RenderPipeline pipeline() { return new com.mojang.blaze3d.pipeline.RenderPipeline(name); }

    public com.mojang.blaze3d.vertex.VertexFormat format() { return com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK; }

    /** Ready to draw into the main target, with no transforms, scissor or textures. */
    public PreparedRenderType prepare() {
        return new PreparedRenderType(pipeline(), OutputTarget.MAIN_TARGET, null, new com.mojang.blaze3d.systems.ScissorState(), java.util.List.of());
    }
}
