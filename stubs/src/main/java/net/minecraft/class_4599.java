// Stand-in for the game class net.minecraft.class_4599 (the client's buffer sources) under intermediary names.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 main = new class_4597.class_4598();

    /** The main immediate buffer source. */
    public class_4597.class_4598 method_23000() { return main; }
}
