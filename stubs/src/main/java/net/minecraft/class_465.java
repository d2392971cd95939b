// Stand-in for the game class net.minecraft.class_465 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_465<T> extends net.minecraft.class_437 {
    public net.minecraft.class_1703 method_17577() { return null; }
}
