package gg.quavitia.graphite.frame;

/**
 * The frame being recorded. Recording, and the scissor it clips with, belong to the Vulkan
 * renderer, whose files stay out of the build (README); the menu screens reach only this.
 */
public final class FrameManager {

    public static final FrameManager INSTANCE = new FrameManager();

    private FrameManager() {
    }

    /** Drawing covers the whole frame again; without the renderer there is no clip to lift. */
    public void resetScissor() {
    }
}
