// Stand-in for the game class net.minecraft.class_758 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_758 {
    public static long field_60096 = 64;
    public static class class_4596 {
    }
}
