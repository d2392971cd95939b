// Stand-in for the game class net.minecraft.class_6367 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_6367 extends class_276 {
    public double field_1481;
    public double field_1482;
    public class_6367(java.lang.String a0, int a1, int a2, boolean a3) {}
    protected class_6367() {}
    public void method_1234(int a0, int a1) {}
}
