// Stand-in for the game class net.minecraft.class_1267 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1267 {
    public static java.lang.Object field_5807;
    public static net.minecraft.class_1267 method_5462(int a0) { return null; }
}
