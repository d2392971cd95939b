package com.velratro.module;

import java.nio.ByteBuffer;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Физическое состояние клавиш на Linux под X11.
 *
 * XQueryKeymap спрашивает X-сервер напрямую, нажат ли keycode.
 *
 * libX11 открывается через {@link APIUtil#apiCreateLibrary}.
 */
public final class PhysicalKeys {

    private static boolean tried;
    // 0 — возвращаем true, то есть считаем клавишу НЕ отпущенной и не мешаем
    private static long display, query;

    private static void load() {
        // This is set first so a failed or skipped load is never retried on later calls.
        tried = true;
        if (!System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("linux")) return;

        try {
            // только под X11
            if (GLFW.glfwGetPlatform() != GLFW.GLFW_PLATFORM_X11) return;

            long xquery = APIUtil.apiCreateLibrary("libX11.so.6").getFunctionAddress("XQueryKeymap");
            display = GLFWNativeX11.glfwGetX11Display();
            // query stays 0 unless a display was obtained, so held() never invokes XQueryKeymap
            // without one.
            query = display == 0L ? 0L : xquery;
        } catch (Throwable failure) {
            // не вышло — held всегда отвечает true
            org.slf4j.LoggerFactory.getLogger("velratro").warn("physical keys", failure);
        }
    }

    /** Зажата ли клавиша с этим GLFW-кодом; если проверить нельзя — true. */
    public static boolean held(class_1041 window, int code) {
        if (!tried) load();
        // Codes below 32 cannot be checked and count as held.
        if (query == 0 || code < 32) return true;

        int keycode = GLFW.glfwGetKeyScancode(code);
        // The keymap holds only 256 bits, so any keycode outside 1..255 falls back to true.
        if (keycode <= 0 || keycode > 0xFF) return true;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer keymap = stack.calloc(32); // 256 бит, по биту на keycode
            JNI.invokePPI(display, MemoryUtil.memAddress(keymap), query);
            // One bit per keycode, low bit first. For example, keycode 38 reads byte 4, bit 6.
            return (keymap.get(keycode >> 3) & (1 << (keycode & 7))) != 0;
        }
    }

    private PhysicalKeys() {}
}
