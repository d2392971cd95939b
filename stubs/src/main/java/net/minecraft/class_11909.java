// Stand-in for the game class net.minecraft.class_11909 (a mouse click: position and button) under intermediary names.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 input) {
    public int method_74245() { return input.button(); }
    /** The GLFW modifier bits held during the click. */
    public int comp_4797() { return input.modifiers(); }
    public boolean method_74239() { return (input.modifiers() & 1) != 0; }
    public boolean method_74240() { return (input.modifiers() & 2) != 0; }
    public boolean method_74238() { return (input.modifiers() & 4) != 0; }

}
