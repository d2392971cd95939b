// Stand-in for the game class net.minecraft.class_312 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_312 {
    public boolean method_1608() { return false; }
    public boolean method_1609() { return false; }
    public double method_1603() { return 0; }
    public double method_1604() { return 0; }
}
