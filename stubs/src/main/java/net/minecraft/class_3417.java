// Stand-in for the game class net.minecraft.class_3417 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3417 {
    public static net.minecraft.class_6880<net.minecraft.class_3414> field_14622;
    public static net.minecraft.class_3414 field_14627;
    public static net.minecraft.class_6880<net.minecraft.class_3414> field_14725;
    public static net.minecraft.class_6880<net.minecraft.class_3414> field_14793;
    public static double field_14833;
    public static net.minecraft.class_6880<net.minecraft.class_3414> field_15015;
    public static double field_15065;
    public static double field_15069;
    public static double field_26980;
    public static net.minecraft.class_3414 field_38068;
}
