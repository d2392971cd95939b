package com.velratro.gui;

import net.minecraft.class_332;

/** A page drawn inside the module window of BlScreen instead of the setting rows. */
public interface Page {
    void render(class_332 g, PageCtx ctx);

    default String subtitle() { return ""; }

    /** The page was opened in the module window. */
    default void opened() {}

    /** True while a text field of the page has the keyboard. */
    default boolean typing() { return false; }

    /** The text field loses the keyboard. */
    default void blur() {}

    default String text() { return ""; }

    default void clear() {}

    default void charTyped(String chars) {}

    default void key(int glfwKey) {}

    default void scroll(double amount) {}
}
