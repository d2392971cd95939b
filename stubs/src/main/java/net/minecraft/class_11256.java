// Stand-in for the game class net.minecraft.class_11256 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11256 {
    public static java.lang.Object method_71535(int a0, int a1, int a2, int a3, java.lang.Object a4) { return null; }
}
