// Stand-in for the game class net.minecraft.class_7367 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public interface class_7367<T> {
    T get();
}
