// Stand-in for the item renderer (ItemRenderer) under intermediary names: an item's quads in their render type, the glint's type over them (nothing is drawn).
package net.minecraft;

public class class_918 {
    /** Draws an item layer's quads; with a glint, its buffer in the glint's render type. */
    public static void method_62476(class_811 context, class_4587 pose, class_4597 buffers, int light, int overlay, int[] tints, java.util.List<class_777> quads, class_1921 type, class_10444.class_10445 foil) {
        if (foil != class_10444.class_10445.field_55341 && buffers instanceof class_4597.class_4598 source) source.method_73477(class_12249.method_75995());
    }
}
