// Stand-in for the game class net.minecraft.class_630 (a model part) under intermediary names: named children and the part's turn angles.
package net.minecraft;

public class class_630 {
    /** Turn angles in radians: pitch (x), yaw (y), roll (z); pivot y and z. */
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public float field_3655;
    public float field_3656;
    public final java.util.Map<String, class_630> children = new java.util.LinkedHashMap<>();

    /** The child of this name. */
    public class_630 method_32086(java.lang.String name) {
        class_630 c = children.get(name);
        if (c == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return c;
    }

}
