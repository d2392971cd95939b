// Stand-in for the game class net.minecraft.class_12187 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12187 {
    public static class class_12188 {
        /** A text style of this colour. */
        public static net.minecraft.class_12187.class_12188 method_75566(int a0) { return new class_12188(); }
        /** The same style at this scale. */
        public net.minecraft.class_12187.class_12188 method_75565(float a0) { return this; }
    }
}
