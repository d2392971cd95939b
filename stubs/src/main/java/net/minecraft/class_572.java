// Stand-in for the game class net.minecraft.class_572 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_572<T> {
    public net.minecraft.class_630 field_27433 = new net.minecraft.class_630();
    public net.minecraft.class_630 field_3391 = new net.minecraft.class_630();
    public net.minecraft.class_630 field_3392 = new net.minecraft.class_630();
    public net.minecraft.class_630 field_3397 = new net.minecraft.class_630();
    public net.minecraft.class_630 field_3398 = new net.minecraft.class_630();
    public net.minecraft.class_630 field_3401 = new net.minecraft.class_630();
    /** Poses the parts for a render state; the stand-in leaves them as they are. */
    public void method_17087(net.minecraft.class_10034 state) {}
    /** Arm poses: the empty hand's, an item held. */
    public enum class_573 {
        field_3409, field_3410
    }
}
