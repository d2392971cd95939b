// Stand-in for the game class net.minecraft.class_269 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_269 {
    public java.util.Collection<net.minecraft.class_9011> method_1184(net.minecraft.class_266 a0) { return null; }
    public net.minecraft.class_266 method_1189(java.lang.Object a0) { return null; }
    public java.lang.Object method_1164(java.lang.Object a0) { return null; }
}
