// Stand-in for the game class net.minecraft.class_1796 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1796 {
    public java.lang.Object method_62836(net.minecraft.class_1799 a0) { return null; }
}
