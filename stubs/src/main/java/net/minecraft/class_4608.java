// Stand-in for the overlay texture (OverlayTexture) under intermediary names: the texture of the hurt and flash tints.
package net.minecraft;

public class class_4608 {
    public static java.lang.Object field_21444;
    /** The tints' texture (16×16). */
    private final class_1043 field_21013 = new class_1043("overlay", 16, 16, false);
}
