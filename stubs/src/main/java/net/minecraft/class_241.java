// Stand-in for the game class net.minecraft.class_241 (a two-float vector) under intermediary names.
package net.minecraft;

public class class_241 {
    public static final class_241 field_1340 = new class_241(0f, 0f);
    /** x, then y. */
    public final float field_1343, field_1342;

    public class_241(float x, float y) {
        this.field_1343 = x;
        this.field_1342 = y;
    }
}
