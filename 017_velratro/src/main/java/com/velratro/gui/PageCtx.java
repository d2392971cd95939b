/*
 * Holds the state one page draw needs: theme, current rectangle, mouse position, accent colours,
 * vertical clip range and four callbacks. Widget helpers first test the mouse against the
 * rectangle and clip range, then smooth that result through the hover callback, draw with Gfx and
 * register a click region through the hit callback. Callers set th, hover and hits before any
 * widget call, because those are used without null checks, while anim may be null. Each begin
 * result is handed back to end.
 */
package com.velratro.gui;

import net.minecraft.class_332;

/** Shared traversal state and helpers for the modular tabs. */
public final class PageCtx {
    public Theme th; public Anim anim;
    public float x, y, w, h; public double mx, my;
    public int on, onText, border;
    public HitAdder hits; public Hover hover; public Confirm confirm;
    public float clipTop, clipBottom;

    /** Staggered entry animation; the value returned by begin is handed back to end. */
    public interface Anim {
        float p(int index);
        float begin(class_332 g, float progress, float h, float d);
        void end(class_332 g, float progress, float state);
    }
    /** Hit-list adapter for widgets drawn here. */
    public interface HitAdder { void add(float x, float y, float w, float h, Runnable action); }
    /** Smooth-hover function. */
    public interface Hover { float get(String key, boolean hovered); }
    /** Confirmation dialog entry point. */
    public interface Confirm { void ask(String title, String detail, String action, Runnable then); }

    public float[] begin(class_332 g, int i, float h, float d) {
        // Indexes above 9 are clamped, so items from the tenth on share one entry phase. A null
        // anim gives null, and end then does nothing.
        if (anim == null) return null; float p = anim.p(Math.min(i,9));
        return new float[]{p, anim.begin(g,p,h,d)};
    }
    /**
     * t[0] is the entry progress and t[1] the state that Anim.begin returned.
     */
    public void end(class_332 g, float[] t) { if (t != null) anim.end(g,t[0],t[1]); }
    public boolean inside(float x, float y, float w, float h) {
        // Edges are half-open on x and y. The clip test uses my only, inclusive at both ends, so a
        // widget scrolled partly out of view is hoverable only over its visible rows.
        return mx >= x && mx < x+w && my >= y && my < y+h && my >= clipTop && my <= clipBottom;
    }
    public void hit(float x, float y, float w, float h, Runnable action) { hits.add(x,y,w,h,action); }
    public void button(class_332 g, String key, float x, float y, float w, float h, String label,
                       boolean active, Runnable action) {
        float v = hover.get(key, inside(x,y,w,h));
        // An active button shifts the on colour at most 15% toward white at full hover. An
        // inactive one blends fully from control to selected.
        int fill = active ? Gfx.lerp(on, 0xFFFFFFFF, v * 0.15f) : Gfx.lerp(th.control, th.selected, v);
        Gfx.box(g,x,y,w,h,10,fill,active ? fill : Gfx.lerp(th.border,border,v));
        Gfx.text(g,Gfx.Face.BOLD,label,x+(w-Gfx.width(Gfx.Face.BOLD,label,14))/2,y+h/2,
                 active ? onText : th.text,14);
        hit(x,y,w,h,action);
    }
    public void field(class_332 g, String key, float x, float y, float w, float h, String value,
                      String hint, boolean focused, Runnable focus) {
        float hv = hover.get(key, inside(x,y,w,h) || focused);
        // The "-focus" key suffix gives focus its own smoothed value, so focus and hover fade
        // independently.
        float fv = hover.get(key + "-focus", focused);
        Gfx.glow(g,x,y,w,h,10,th.glow,0.35f*hv+0.65f*fv);
        Gfx.box(g,x,y,w,h,10,th.control,Gfx.lerp(th.border,border,Math.max(hv,fv)));
        // An empty value shows the hint in the muted colour.
        boolean empty = value.isEmpty(); String s = empty ? hint : value;
        Gfx.text(g,Gfx.Face.MEDIUM,s,x+14,y+h/2,empty ? th.muted : th.text,14);
        // The half-second count alternates parity, so the caret shows for 0.5 s and hides for 0.5
        // s.
        if (focused && System.nanoTime()/500_000_000L % 2 == 0)
            Gfx.fillRect(g,x+14+(empty ? 0 : Gfx.width(Gfx.Face.MEDIUM,value,14))+1,y+11,1.5f,h-22,th.text);
        hit(x,y,w,h,focus);
    }
    public void card(class_332 g, float x, float y, float w, float h, boolean active) {
        Gfx.box(g,x,y,w,h,12,th.control,active ? border : th.border);
    }
}
