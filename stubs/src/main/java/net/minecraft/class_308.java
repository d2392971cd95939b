// Stand-in for the game class net.minecraft.class_308 (the GUI and world lighting setups) under intermediary names.
package net.minecraft;

public class class_308 {
    /** The lighting set last. */
    public class_11274 current;

    public void method_71034(class_11274 kind) { current = kind; }

    /** Lighting kinds. */
    public enum class_11274 {
        field_60025, LEVEL
    }
}
