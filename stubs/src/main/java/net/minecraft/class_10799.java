// Stand-in for the game class net.minecraft.class_10799 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_10799 {
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56816;
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56883;
    public static com.mojang.blaze3d.pipeline.RenderPipeline field_56890;
}
