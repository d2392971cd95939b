// Stand-in for the game class net.minecraft.class_12178 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12178 {
    public java.lang.Object method_75533() { return null; }
}
