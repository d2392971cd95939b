// Stand-in for the game class net.minecraft.class_124 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_124 {
    public static java.lang.Object field_1060;
    public static java.lang.Object field_1061;
    public static java.lang.Object field_1063;
    public static java.lang.Object field_1068;
    public static java.lang.Object field_1075;
}
