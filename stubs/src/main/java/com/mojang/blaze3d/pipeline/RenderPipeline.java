// Stand-in for the renderer's pipeline description (a name only; nothing is rendered).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
    public static java.lang.Object builder() { return null; }
    public static class Builder {
        public com.mojang.blaze3d.pipeline.RenderPipeline build() { return null; }
    }
}
