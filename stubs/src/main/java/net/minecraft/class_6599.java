// Stand-in for the game class net.minecraft.class_6599 (the key binds screen) under intermediary names.
package net.minecraft;

public class class_6599 extends class_437 {
    public class_6599(class_437 parent, class_315 options) {
        super(class_2561.method_43471("controls.keybinds.title"));
    }
}
