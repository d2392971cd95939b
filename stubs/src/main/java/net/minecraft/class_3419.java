// Stand-in for the game class net.minecraft.class_3419 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public enum class_3419 {
    ;
    public double method_14840() { return 0; }
}
