// Stand-in for the game class net.minecraft.class_12249 (the builder of a render setup) under intermediary names.
package net.minecraft;

public class class_12249 {
    private final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
    private final java.util.Map<String, class_2960> textures = new java.util.LinkedHashMap<>();

    class_12249(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) { this.pipeline = pipeline; }

    /** Binds a texture to a sampler name. */
    public class_12249 method_75934(String sampler, class_2960 texture) { textures.put(sampler, texture); return this; }
    public class_12249 method_75933(class_12250 texturing) { return this; }
    public class_12249 method_75930(class_12245 output) { return this; }
    public class_12249 method_75937() { return this; }
    public class_12247 method_75938() { return new class_12247(pipeline, java.util.Map.copyOf(textures)); }

    /** The glint render types: items', translucent items' and entities'. */
    public static class_1921 method_75995() { return class_1921.method_75940("glint", null); }
    public static class_1921 method_75993() { return class_1921.method_75940("glint_translucent", null); }
    public static class_1921 method_75997() { return class_1921.method_75940("entity_glint", null); }
}
