// Stand-in for the game class net.minecraft.class_1928 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1928 {
    public class_1928(java.lang.Object a0) {}
    protected class_1928() {}
}
