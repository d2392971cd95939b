// Stand-in for the game class net.minecraft.class_2588 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_2588 {
    public java.lang.Object method_11022() { return null; }
}
