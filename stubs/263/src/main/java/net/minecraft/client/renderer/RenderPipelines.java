// 26.3 form of the game class net.minecraft.client.renderer.RenderPipelines, a stand-in: the render pipeline constants, typed as the 26.3 GPU API's RenderPipeline.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Each constant holds a bare name only, whereas the game builds its pipelines with full
     * locations, shaders and state.
     */
    public static final RenderPipeline GUI = new RenderPipeline("gui");
    public static final RenderPipeline TRACY_BLIT = new RenderPipeline("tracy_blit");
    public static final RenderPipeline LINES_TRANSLUCENT = new RenderPipeline("lines_translucent");
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");
    public static final RenderPipeline GUI_TEXTURED_2 = new RenderPipeline("gui_textured_2");
    public static final RenderPipeline CROSSHAIR = new RenderPipeline("crosshair");
    public static final RenderPipeline CROSSHAIR_2 = new RenderPipeline("crosshair_2");
    public static final RenderPipeline TRACY_BLIT_2 = new RenderPipeline("tracy_blit_2");
    public static final RenderPipeline LINES_TRANSLUCENT_2 = new RenderPipeline("lines_translucent_2");

    private RenderPipelines() {}
}
