// Stand-in for the game class net.minecraft.class_239 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_239 {
    public java.lang.Object method_17783() { return null; }
    public net.minecraft.class_243 method_17784() { return null; }
    /** The kinds of hit: a block, nothing. */
    public static class class_240 {
        public static java.lang.Object field_1332 = "BLOCK";
        public static java.lang.Object field_1333 = "MISS";
    }
}
