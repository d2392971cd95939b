// Stand-in for the game class net.minecraft.class_12247 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12247 {
    public static java.lang.Object method_75927(com.mojang.blaze3d.pipeline.RenderPipeline a0) { return null; }
}
