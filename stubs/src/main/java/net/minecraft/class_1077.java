// Stand-in for the game class net.minecraft.class_1077 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1077 {
    public static java.lang.String comp_1199() { return null; }
    public static java.lang.Object comp_1198() { return null; }
}
