// Stand-in for the game class net.minecraft.class_2350 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_2350 {
    ;
    public static java.lang.Object field_11033;
    public static java.lang.Object field_11034;
    public static java.lang.Object field_11035;
    public static net.minecraft.class_2350 field_11036;
    public static java.lang.Object field_11039;
    public static net.minecraft.class_2350 field_11043;
    public double method_10171() { return 0; }
    public java.lang.Object method_10166() { return null; }
    public static double method_10146() { return 0; }
    public static java.lang.Object method_10143(int a0) { return null; }
    public net.minecraft.class_2350 method_10170() { return null; }
    public int method_10148() { return 0; }
    public int method_10164() { return 0; }
    public int method_10165() { return 0; }
    public static java.lang.Object method_23955() { return null; }
    public static java.lang.Object method_10153() { return null; }
    public static class class_2352 {
        public static boolean field_11056;
    }
}
