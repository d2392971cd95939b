// Stand-in for the game's per-frame store of submitted draws: it counts what was handed in until cleared.
package net.minecraft.client.renderer;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private int submits;

    @Override
    public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.rendertype.RenderType type,
            CustomGeometryRenderer renderer) {
        submits++;
    }

    /** How many submits this storage holds. */
    public int size() { return submits; }

    public void clear() { submits = 0; }
}
