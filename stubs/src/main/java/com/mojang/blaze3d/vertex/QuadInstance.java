// Stand-in for blaze3d's per-quad draw values: light, overlay and colour applied to a baked quad's vertices.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int light;
    private int overlay;
    private int color = -1;

    public void setLightCoords(int light) { this.light = light; }

    public void setOverlayCoords(int overlay) { this.overlay = overlay; }

    public void setColor(int argb) { this.color = argb; }

    public int lightCoords() { return light; }

    public int overlayCoords() { return overlay; }

    public int color() { return color; }
}
