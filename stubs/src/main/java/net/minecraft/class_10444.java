// Stand-in for an item stack's render state (ItemStackRenderState) under intermediary names: its layers, each with its quads and glint (foil) type; submitting hands them to the item renderer.
package net.minecraft;

public class class_10444 {
    /** The layers the item's model made. */
    public final java.util.List<class_10446> layers = new java.util.ArrayList<>();
    /** The parts of the state's identity (what tells its look from another's). */
    public final java.util.List<java.lang.Object> identity = new java.util.ArrayList<>();

    /** Adds a part to the state's identity. */
    public java.lang.Object method_70946(java.lang.Object part) { identity.add(part); return null; }
    /** A new layer. */
    public net.minecraft.class_10444.class_10446 method_65601() {
        class_10446 layer = new class_10446();
        layers.add(layer);
        return layer;
    }
    /** Marks the state as animated (its look changes over time). */
    public void method_70947() {}
    public boolean method_65606() { return false; }
    public boolean method_65608() { return false; }
    /** Submits the layers: each to the item renderer. */
    public java.lang.Object method_65604(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, java.lang.Object a2, java.lang.Object a3, java.lang.Object a4) {
        for (class_10446 layer : layers) {
            class_918.method_62476(null, a0, new class_4597.class_4598(), 0xF000F0, 0, new int[0], layer.field_56964, null, layer.foil);
        }
        return null;
    }
    /** Glint kinds: none, the standard one. */
    public enum class_10445 {
        field_55341, field_55342
    }
    /** One layer: its quads and glint kind. */
    public static class class_10446 {
        private final java.util.List<class_777> field_56964 = new java.util.ArrayList<>();
        class_10445 foil = class_10445.field_55341;

        /** Sets the layer's glint kind. */
        public void method_65615(class_10445 type) { foil = type; }
    }
}
