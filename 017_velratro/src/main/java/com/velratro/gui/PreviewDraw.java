/*
 * Rasterises projected 3D shapes in software into an ARGB int buffer that pixels() returns
 * directly. The projection function maps each point to pixel x,y. Both primitives composite
 * through blend with source-over alpha: line as an antialiased round-capped stroke from distance
 * to the segment, quad as a hard-edged even-odd fill.
 */
package com.velratro.gui;

import com.velratro.module.Shapes;

import java.util.function.Function;

import net.minecraft.class_243;

/** Minimal software rasterizer for the panel preview path. */
final class PreviewDraw implements Shapes.Draw {
    private final int width, height; private final int[] pixels; private final Function<class_243, float[]> project;
    private final float lineScale;

    PreviewDraw(int width, int height, Function<class_243, float[]> project, float lineScale) {
        // The buffer is row-major, index y*width+x, and starts fully transparent at zero.
        this.width = width; this.height = height; this.pixels = new int[width * height];
        this.project = project; this.lineScale = lineScale;
    }

    int[] pixels() {
        return pixels;
    }

    private void blend(int x, int y, int color, float coverage) {
        // sa is the source alpha scaled by coverage, da the alpha already stored.
        int i = y * width + x, base = pixels[i]; float sa = (color >>> 24)/255f * coverage, da = (base >>> 24)/255f;
        // out is the source-over alpha; for example, sa 0.5 over da 1.0 gives 1.0. A zero result
        // writes nothing, which also avoids dividing by zero below.
        float out = sa + da*(1-sa); if (out <= 0) return; int result = ((int)(out*255)) << 24;
        // Shifts 0, 8 and 16 are the blue, green and red channels, weighted by alpha and divided
        // by out because stored colours are not premultiplied.
        for (int shift = 0; shift <= 16; shift += 8)
            result |= Math.min(255, (int)(((color>>shift&255)*sa + (base>>shift&255)*da*(1-sa))/out)) << shift;
        pixels[i] = result;
    }

    @Override
    public void line(class_243 a, class_243 b, int color, float width) {
        // Radius is half the scaled width, but at least 0.6 px so thin lines stay visible.
        float[] pa = project.apply(a), pb = project.apply(b); float r = Math.max(.6f, width*lineScale/2);
        // The box is widened by r+1 for the soft edge and clamped to the buffer.
        int minX = Math.max(0,(int)(Math.min(pa[0],pb[0])-r-1)), maxX=Math.min(this.width-1,(int)(Math.max(pa[0],pb[0])+r+1));
        int minY = Math.max(0,(int)(Math.min(pa[1],pb[1])-r-1)), maxY=Math.min(height-1,(int)(Math.max(pa[1],pb[1])+r+1));
        // The floor on len2 keeps a zero-length segment from dividing by zero, so it draws as a
        // dot.
        float dx = pb[0]-pa[0], dy = pb[1]-pa[1], len2 = Math.max(1.0e-4f,dx*dx+dy*dy);
        for (int py=minY; py<=maxY; py++) for (int px=minX; px<=maxX; px++) {
            // t is the pixel centre's projection onto the segment, clamped to 0..1. The nearest
            // point therefore stops at the ends, which rounds the caps.
            float vx=px+.5f-pa[0], vy=py+.5f-pa[1]; float t=Math.max(0,Math.min(1,(vx*dx+vy*dy)/len2));
            // Coverage fades over about one pixel; for example, r 2 with distance 2.3 gives 0.2.
            float coverage=r+.5f-(float)Math.hypot(vx-dx*t,vy-dy*t); if (coverage>0) blend(px,py,color,Math.min(1,coverage));
        }
    }

    @Override
    public void quad(class_243 a, class_243 b, class_243 c, class_243 d, int color) {
        float[][] verts = {project.apply(a), project.apply(b), project.apply(c), project.apply(d)};
        // Bounds start inverted so the first vertex sets them.
        float minX=width, minY=height, maxX=0, maxY=0;
        for (float[] v : verts) { minX=Math.min(minX,v[0]); maxX=Math.max(maxX,v[0]); minY=Math.min(minY,v[1]); maxY=Math.max(maxY,v[1]); }
        for (int y=Math.max(0,(int)minY); y<=Math.min(height-1,(int)maxY); y++) for (int x=Math.max(0,(int)minX); x<=Math.min(width-1,(int)maxX); x++) {
            float px=x+.5f, py=y+.5f; boolean inside=false;
            // Even-odd crossing test at the pixel centre: each edge straddling py whose crossing
            // lies right of px flips inside.
            for (int i=0,j=3;i<4;j=i++) if (((verts[i][1]>py)!=(verts[j][1]>py)) &&
                px < (verts[j][0]-verts[i][0])*(py-verts[i][1])/(verts[j][1]-verts[i][1])+verts[i][0]) inside=!inside;
            if (inside) blend(x,y,color,1);
        }
    }
}
