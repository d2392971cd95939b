// Stand-in for the game class net.minecraft.class_308 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_308 {
    public static class class_11274 {
        public static java.lang.Object field_60025;
    }
}
