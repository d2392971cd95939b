// Stand-in for the game class net.minecraft.class_2583 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_2583 {
    public static net.minecraft.class_2583 field_24360;
    public java.lang.Object method_10982(boolean a0) { return null; }
    public java.lang.Object method_27704(net.minecraft.class_11719.class_11721 a0) { return null; }
}
