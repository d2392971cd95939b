// Stand-in for the keyboard handler (Keyboard) under intermediary names: key events from the window.
package net.minecraft;

public class class_309 {
    /** A key event (window, GLFW key, scancode, action 0 release / 1 press / 2 repeat, modifiers). */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
    }
    public void method_1455(java.lang.String a0) {}
    public java.lang.String method_1460() { return null; }

}
