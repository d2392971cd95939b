// Stand-in for a simple option (SimpleOption) under intermediary names: holds a value.
package net.minecraft;

public class class_7172<T> {
    private T value;
    /** The value the option was made with. */
    private final T field_37866;

    public class_7172(T value) {
        this.value = value;
        this.field_37866 = value;
    }

    public T method_41753() { return this.value; }
    public void method_41748(T value) { this.value = value; }
    /** How values are checked: an integer range, or none. */
    public java.lang.Object callbacks;
    public java.lang.Object method_41754() { return callbacks; }
    /** An integer option of this range with this value. */
    public static class_7172<Integer> ofRange(int min, int max, int value) {
        class_7172<Integer> o = new class_7172<>(value);
        o.callbacks = new class_7174(min, max);
        return o;
    }
    /** An inclusive integer range. */
    public record class_7174(int comp_593, int comp_594) {
    }

}
