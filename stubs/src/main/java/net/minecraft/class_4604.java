// Stand-in for the game class net.minecraft.class_4604 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_4604 {
    public boolean method_23093(net.minecraft.class_238 a0) { return false; }
}
