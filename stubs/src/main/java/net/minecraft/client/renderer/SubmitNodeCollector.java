// Stand-in for the game's submit collector: where world and GUI renderers hand in what they draw this frame.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {

    /** The collector of another draw order (the stand-in keeps one order). */
    default OrderedSubmitNodeCollector order(int order) { return this; }

    /** 26.1: draws a group of particles when the frame is rendered. */
    @FunctionalInterface
    interface ParticleGroupRenderer {
        void render();
    }

    /** Text placed in the world; the stand-in renderer keeps nothing. */
    default void submitText(com.mojang.blaze3d.vertex.PoseStack pose, float x, float y, net.minecraft.util.FormattedCharSequence text,
            boolean shadow, net.minecraft.client.gui.Font.DisplayMode mode, int light, int color, int background, int outline) {}

    /** Draws custom vertices into a buffer of the render type when the frame is rendered. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer);
    }

    default void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.rendertype.RenderType type,
            CustomGeometryRenderer renderer) {}
}
