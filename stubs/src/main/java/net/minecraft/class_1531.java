// Stand-in for the game class net.minecraft.class_1531 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1531 extends net.minecraft.class_1297 {
    public class_1531(java.lang.Object a0, int a1, int a2, int a3) { super((java.util.UUID) null);}
    protected class_1531() { super((java.util.UUID) null);}
    public net.minecraft.class_638 method_73183() { return null; }
    public void method_33574(net.minecraft.class_243 a0) {}
    public void method_36456(float a0) {}
    public void method_36457(float a0) {}
    public void method_5847(float a0) {}
    public void method_5636(float a0) {}
}
