// Stand-in for the game class net.minecraft.class_5285 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_5285 {
    public class_5285(long a0, boolean a1, boolean a2) {}
    protected class_5285() {}
    public static long method_46721() { return 0; }
    public static java.util.OptionalLong method_46720(java.lang.String a0) { return null; }
}
