// Stand-in for the game class net.minecraft.class_1541 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1541 {
    public double method_6969() { return 0; }
    public boolean method_5739(net.minecraft.class_746 a0) { return false; }
}
