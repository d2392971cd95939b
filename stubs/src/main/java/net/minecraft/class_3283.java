// Stand-in for the game class net.minecraft.class_3283 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3283 {
    public void method_14445() {}
    public java.util.Collection<java.lang.String> method_29210() { return null; }
    public java.util.Collection<net.minecraft.class_3288> method_14441() { return null; }
    public net.minecraft.class_3288 method_14449(java.lang.String a0) { return null; }
    public void method_14447(java.util.List<java.lang.String> a0) {}
}
