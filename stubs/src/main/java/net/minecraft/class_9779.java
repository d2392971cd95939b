// Stand-in for the render tick counter (RenderTickCounter) under intermediary names: the partial tick the start sets.
package net.minecraft;

public class class_9779 {
    private float tickDelta;

    public void set(float tickDelta) {
        this.tickDelta = tickDelta;
    }

    public float method_60636() {
        return this.tickDelta;
    }
    public float method_60637(boolean a0) { return 0; }


}
