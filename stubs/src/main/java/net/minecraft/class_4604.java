// Stand-in for the view frustum (Frustum) under intermediary names: the stand-in's view takes in every box, as its entity culling draws every entity.
package net.minecraft;

public class class_4604 {
    /** Whether the box is in view: every box is. */
    public boolean method_23093(net.minecraft.class_238 a0) { return true; }
}
