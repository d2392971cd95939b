// Stand-in for the game's feature dispatcher (26.1): collects submits, then draws them all at once (here: drops them).
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class FeatureRenderDispatcher {
    private final SubmitNodeCollector storage = new SubmitNodeCollector() {};
    private int flushes;

    public SubmitNodeCollector getSubmitNodeStorage() { return storage; }

    public void renderAllFeatures() { flushes++; }

    public int flushes() { return flushes; }
}
