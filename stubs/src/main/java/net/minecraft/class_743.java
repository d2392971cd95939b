// Stand-in for the game class net.minecraft.class_743 (the keyboard's movement input) under intermediary names: the
// movement key bindings held, and their direction.
package net.minecraft;

public class class_743 extends class_744 {
    private final class_315 options;

    public class_743(class_315 options) {
        this.options = options;
    }

    /** The movement keys held now; the direction is sideways (left +1) and forward (+1), at most 1 long. */
    @Override
    public void method_3129() {
        field_54155 = new class_10185(options.field_1894.method_1434(), options.field_1881.method_1434(), options.field_1913.method_1434(),
            options.field_1849.method_1434(), options.field_1903.method_1434(), options.field_1832.method_1434(), options.field_1867.method_1434());
        float x = (field_54155.left() ? 1 : 0) - (field_54155.right() ? 1 : 0), y = (field_54155.forward() ? 1 : 0) - (field_54155.backward() ? 1 : 0);
        float length = (float) Math.sqrt(x * x + y * y);
        field_55868 = length == 0 ? class_241.field_1340 : new class_241(x / length, y / length);
    }
}
