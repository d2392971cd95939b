// Stand-in for the game class net.minecraft.class_12179 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12179 {
    public static java.lang.Object method_75536(int a0, float a1) { return null; }
    public static java.lang.Object method_75539(int a0) { return null; }
}
