// Stand-in for the game class net.minecraft.class_11908 (a key press: key, scan code, GLFW modifier bits) under intermediary names.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
    public boolean method_74239() { return (comp_4797 & 1) != 0; }
    public boolean method_74240() { return (comp_4797 & 2) != 0; }
    public boolean method_74238() { return (comp_4797 & 4) != 0; }

}
