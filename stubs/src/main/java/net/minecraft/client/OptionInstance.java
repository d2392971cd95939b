// Stand-in for the game's option value: a value that can be read and set.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
