// Stand-in for the game class net.minecraft.class_5676 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_5676<T> extends net.minecraft.class_339 {
    public java.lang.Object method_32603() { return null; }
}
