package com.velratro.gui;

import net.minecraft.class_332;

/** Two-stroke rounded checkmark drawn with a shadow pass. */
public final class Ticks {
    /** progress 0..1: the first stroke fills during the first 40%, the second during the rest. */
    public static void draw(class_332 g, float cx, float cy, float s, float progress, int color, int shadow) {
        float p=Math.max(0,Math.min(1,progress));
        float[][] pts={{cx-6*s,cy},{cx-2*s,cy+4*s},{cx+6*s,cy-5*s}};
        float first=Math.min(1,p/.4f), second=Math.max(0,(p-.4f)/.6f);
        for (int pass=0; pass<2; pass++) { int tint=pass==0 ? Gfx.a(shadow,.4f*p) : Gfx.a(color,p);
            float width=(pass==0 ? 5 : 2.2f)*s; line(g,pts[0],pts[1],first,tint,width); if (second>0) line(g,pts[1],pts[2],second,tint,width); }
    }
    private static void line(class_332 g,float[]a,float[]b,float f,int color,float width){
        float dx=(b[0]-a[0])*f,dy=(b[1]-a[1])*f; int n=Math.max(1,(int)Math.ceil(Math.hypot(dx,dy)));
        for(int i=0;i<=n;i++){float t=(float)i/n; Gfx.rrect(g,a[0]+dx*t-width/2,a[1]+dy*t-width/2,width,width,width/2,color);}
    }
    private Ticks() {}
}
