/*
 * Loads the bundled logo PNG, decodes it with STB and sets it as the GLFW icon of the client
 * window. If the resource is missing or cannot be decoded, it returns quietly. Any thrown error is
 * only printed to stderr.
 */
package com.velratro;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Ставит свой значок окна игры. Только клиент. */
public final class WindowIcon {

    private WindowIcon() {}

    public static void apply(class_310 mc) {
        try (InputStream in = WindowIcon.class.getResourceAsStream(
                "/assets/velratro/textures/img/stickers/logo.png");
             MemoryStack stack = MemoryStack.stackPush()) {
            if (in == null) return;
            byte[] bytes = in.readAllBytes();
            // STB decodes from native memory, so the bytes are copied into a memAlloc buffer. That
            // buffer is freed right after decoding.
            ByteBuffer src = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
            IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), c = stack.mallocInt(1);
            // Asking for 4 channels gives RGBA pixels whatever the file holds, and that is the
            // layout GLFW icons use.
            ByteBuffer px = STBImage.stbi_load_from_memory(src, w, h, c, 4);
            MemoryUtil.memFree(src);
            if (px == null) return;
            try {
                GLFWImage.Buffer icon = GLFWImage.malloc(1, stack);
                icon.get(0).set(w.get(0), h.get(0), px);
                GLFW.glfwSetWindowIcon(mc.method_22683().method_4490(), icon);
            } finally {
                // GLFW copies the icon pixels during glfwSetWindowIcon, so the decoded image can
                // be freed afterwards.
                STBImage.stbi_image_free(px);
            }
        } catch (Throwable t) {
            System.err.println("[velratro] Не удалось поставить значок окна: " + t);
        }
    }
}
