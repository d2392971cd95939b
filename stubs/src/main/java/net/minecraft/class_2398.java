// Stand-in for the game class net.minecraft.class_2398 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_2398 {
    public static final net.minecraft.class_2396<?> field_11205 = new net.minecraft.class_2396<>();
    public static final net.minecraft.class_2396<?> field_11208 = new net.minecraft.class_2396<>();
    public static final net.minecraft.class_2396<?> field_11209 = new net.minecraft.class_2396<>();
    public static final net.minecraft.class_2396<?> field_11227 = new net.minecraft.class_2396<>();
    public static final net.minecraft.class_2396<?> field_11248 = new net.minecraft.class_2396<>();
    public static final net.minecraft.class_2396<?> field_17909 = new net.minecraft.class_2396<>();
}
