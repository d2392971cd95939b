// Stand-in for the game class net.minecraft.class_12247 (how a render layer draws: pipeline and textures) under intermediary names.
package net.minecraft;

public class class_12247 {
    public final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
    public final java.util.Map<String, class_2960> textures;

    class_12247(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, java.util.Map<String, class_2960> textures) {
        this.pipeline = pipeline;
        this.textures = textures;
    }

    /** Starts a setup for this pipeline. */
    public static class_12249 method_75927(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) { return new class_12249(pipeline); }
}
