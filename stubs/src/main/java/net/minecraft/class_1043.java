// Stand-in for the game class net.minecraft.class_1043 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1043 {
    public class_1043(java.lang.String a0, int a1, int a2, boolean a3) {}
    protected class_1043() {}
    public net.minecraft.class_1011 method_4525() { return null; }
    public void method_4524() {}
}
