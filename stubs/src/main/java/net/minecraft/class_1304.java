// Stand-in for the game class net.minecraft.class_1304 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_1304 {
    ;
    public static net.minecraft.class_1304 field_48824;
    public static net.minecraft.class_1304 field_6166;
    public static net.minecraft.class_1304 field_6169;
    public static net.minecraft.class_1304 field_6171;
    public static net.minecraft.class_1304 field_6172;
    public static net.minecraft.class_1304 field_6173;
    public static net.minecraft.class_1304 field_6174;
}
