// Stand-in for a loaded post effect (PostChain) under intermediary names: its passes as its file names them; applying one runs them (nothing is drawn).
package net.minecraft;

public class class_279 {
    /** Each pass's fragment shader, in order. */
    public final java.util.List<String> passes;
    /** The frames it was applied to. */
    public int applied;

    public class_279(java.util.List<String> passes) { this.passes = passes; }

    /** Applies the effect to the frame's buffer: its passes run. */
    public void method_1258(java.lang.Object a0, net.minecraft.class_9920 a1) { applied++; }
}
