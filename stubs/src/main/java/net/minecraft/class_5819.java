// Stand-in for the game class net.minecraft.class_5819 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_5819 {
    public static net.minecraft.class_5819 method_43047() { return new class_5819(); }
    public void method_43052(double a0) {}
}
