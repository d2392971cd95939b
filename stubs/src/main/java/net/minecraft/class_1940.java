// Stand-in for the game class net.minecraft.class_1940 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1940 {
    public class_1940(java.lang.String a0, net.minecraft.class_1934 a1, boolean a2, net.minecraft.class_1267 a3, boolean a4, net.minecraft.class_1928 a5, java.lang.Object a6) {}
    protected class_1940() {}
}
