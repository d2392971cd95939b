// Stand-in for the game class net.minecraft.class_2394 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_2394 {
    public net.minecraft.class_2396<?> method_10295() { return null; }
}
