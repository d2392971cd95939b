// Stand-in for the game class net.minecraft.class_350 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_350<T> extends net.minecraft.class_364 {
    public final java.util.List<class_364> children = new java.util.ArrayList<>();
    public java.util.List<class_364> method_25396() { return children; }
}
