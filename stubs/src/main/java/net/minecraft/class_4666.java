// Stand-in for the game class net.minecraft.class_4666 (a toggled key binding) under intermediary names.
package net.minecraft;

public class class_4666 extends class_304 {
    public class_4666(String name, int code, class_11900 category) {
        super(name, code, category);
    }

}
