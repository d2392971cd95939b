// Stand-in for the game's model feature renderer (only its crumbling overlay type is named).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {
    }
}
