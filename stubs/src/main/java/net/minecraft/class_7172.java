// Stand-in for a simple option (SimpleOption) under intermediary names: holds a value.
package net.minecraft;

public class class_7172<T> {
    private T value;

    public class_7172(T value) {
        this.value = value;
    }

    public T method_41753() { return this.value; }
    public void method_41748(T value) { this.value = value; }
    public java.lang.Object method_41754() { return null; }
    public static class class_7174 {
        public static double comp_593() { return 0; }
        public static double comp_594() { return 0; }
    }

}
