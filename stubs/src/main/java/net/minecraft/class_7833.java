// Stand-in for the game class net.minecraft.class_7833 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_7833 {
    public static net.minecraft.class_7833 field_40714;
    public static net.minecraft.class_7833 field_40716;
    public static net.minecraft.class_7833 field_40718;
    public java.lang.Object rotationDegrees(float a0) { return null; }
}
