// Stand-in for the game class net.minecraft.class_703 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_703 {
    public java.lang.Object method_3085() { return null; }
    public void method_3087(float a0) {}
}
