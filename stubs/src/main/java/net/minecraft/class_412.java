// Stand-in for the game class net.minecraft.class_412 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_412 extends net.minecraft.class_437 {
    /** The address the game was last told to connect to (there is no network here). */
    public static net.minecraft.class_639 target;
    public static void method_36877(net.minecraft.class_437 a0, net.minecraft.class_310 a1, net.minecraft.class_639 a2, net.minecraft.class_642 a3, boolean a4, java.lang.Object a5) { target = a2; }
}
