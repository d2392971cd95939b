// Stand-in for the game class net.minecraft.class_12239 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12239 {
    public static java.lang.Object method_75867(boolean a0) { return null; }
}
