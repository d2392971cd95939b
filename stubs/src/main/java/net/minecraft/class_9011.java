// Stand-in for the game class net.minecraft.class_9011 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_9011 {
    public java.lang.Object comp_2127() { return null; }
    public java.lang.Object method_55387() { return null; }
    public boolean method_55385() { return false; }
    public net.minecraft.class_5250 method_55386(java.lang.Object a0) { return null; }
}
