// Stand-in for the keyboard handler (Keyboard) under intermediary names: key events from the window go to the open
// screen, else to the key bindings on the key; typed characters go to the open screen.
package net.minecraft;

public class class_309 {
    /** A key event (window, GLFW key, scancode, action 0 release / 1 press / 2 repeat, modifiers). */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        class_310 mc = class_310.method_1551();
        class_3675.class_306 k = class_3675.class_307.field_1668.method_1447(key);
        if (action == 0) class_304.method_1416(k, false);
        if (mc != null && mc.field_1755 != null) {
            class_11908 input = new class_11908(key, scancode, modifiers);
            if (action == 0) mc.field_1755.method_16803(input);
            else mc.field_1755.method_25404(input);
        } else if (action == 1 && key == 256) {
            if (mc != null) mc.pauseGame(false);
        } else if (action == 1) {
            class_304.method_1416(k, true);
            // the chat keys open the chat screen (T empty, / with the slash typed)
            if (mc != null && k.equals(mc.field_1690.field_1890.method_1429())) mc.method_1507(new class_408(""));
            else if (mc != null && k.equals(mc.field_1690.field_1845.method_1429())) mc.method_1507(new class_408("/"));
        }
    }

    /** A character typed in the window: the open screen takes it. */
    public void method_1457(long window, class_11905 input) {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1755 != null) mc.field_1755.method_25400(input);
    }
    public void method_1455(java.lang.String a0) {}
    public java.lang.String method_1460() { return null; }

}
