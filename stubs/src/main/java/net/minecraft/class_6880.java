// Stand-in for the game class net.minecraft.class_6880 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public interface class_6880<T> {
    default T comp_349() { return null; }

    /** A direct entry holding the value. */
    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<>() {
            @Override public T comp_349() { return value; }
        };
    }
}
