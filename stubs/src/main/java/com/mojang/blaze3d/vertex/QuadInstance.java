// Stand-in for blaze3d's per-quad draw values: light, overlay and colour applied to a baked quad's vertices.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int light;
    private int overlay;
    private int color = -1;

    public void setLightCoords(int light) { this.light = light; }

    public void setOverlayCoords(int overlay) { this.overlay = overlay; }

    public void setColor(int argb) {
        this.color = argb;
        java.util.Arrays.fill(colors, argb);
    }

    private final int[] colors = {-1, -1, -1, -1};

    /** One vertex's colour. */
    public void setColor(int vertex, int argb) { colors[vertex] = argb; }

    public int getColor(int vertex) { return colors[vertex]; }

    /** A vertex's light raised to at least the given emission level (0..15) on both block and sky light. */
    public int getLightCoordsWithEmission(int vertex, int emission) {
        int block = Math.max(light & 0xFFFF, emission << 4), sky = Math.max(light >>> 16 & 0xFFFF, emission << 4);
        return sky << 16 | block;
    }

    public int lightCoords() { return light; }

    public int overlayCoords() { return overlay; }

    public int color() { return color; }
}
