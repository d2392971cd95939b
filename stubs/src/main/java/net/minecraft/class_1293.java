// Stand-in for the game class net.minecraft.class_1293 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1293 {
    public net.minecraft.class_6880 method_5579() { return null; }
    public boolean method_48559() { return false; }
    public void method_5584() {}
    public boolean method_5578() { return false; }
}
