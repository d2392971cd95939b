package land.webgui.compat;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Switches the window's text input (IME) on while a screen that takes typed text is open, and off
 * when that screen goes.
 */
public final class TextInput {

    private static class_437 active;

    private TextInput() {}

    /** From the screen's init. */
    public static synchronized void start(class_437 screen) {
        active = screen;
        ime(true);
    }

    /** From the screen's removed; a screen that no longer holds text input changes nothing. */
    public static synchronized void stop(class_437 screen) {
        if (active != screen) return;
        active = null;
        ime(false);
    }

    private static void ime(boolean on) {
        class_310 client = class_310.method_1551();
        // No window yet (or none at all): nothing to switch.
        if (client == null || client.method_22683() == null) return;
        long window = client.method_22683().method_4490();
        if (window == 0L) return;
        GLFW.glfwSetInputMode(window, GLFW.GLFW_IME, on ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
    }
}
