// Stand-in for the game class net.minecraft.class_745 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_745 extends class_742 {
    public class_745(net.minecraft.class_638 a0, com.mojang.authlib.GameProfile a1) { super(a1.id(), a1.name()); world = a0; }
    private net.minecraft.class_638 world;
    protected class_745() {}
    /** The world the entity was made in. */
    public net.minecraft.class_638 method_73183() { return world; }
    public void method_5838(int a0) {}
    public void method_5808(java.lang.Object a0, java.lang.Object a1, java.lang.Object a2, java.lang.Object a3, int a4) {}
    public void method_5847(java.lang.Object a0) {}
    public void method_5636(java.lang.Object a0) {}
    public void method_5673(net.minecraft.class_1304 a0, net.minecraft.class_1799 a1) {}
    public boolean method_5863() { return true; }
    public boolean method_5810() { return true; }
}
