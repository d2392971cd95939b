// Stand-in for the game class net.minecraft.class_2378 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public interface class_2378<T> {
    default net.minecraft.class_2960 method_10221(T a0) { return null; }
    default T method_63535(net.minecraft.class_2960 a0) { return null; }
    default java.util.Set<java.util.Map.Entry<net.minecraft.class_5321<T>,T>> method_29722() { return null; }
}
