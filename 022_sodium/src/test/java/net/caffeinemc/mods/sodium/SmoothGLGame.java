package net.caffeinemc.mods.sodium;

import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.client.main.Host;

/** SmoothGL as the start runs it: the world renderer and the classes the mixins patch come from the mixin-applying loader. */
final class SmoothGLGame {
    static final Class<?> RENDERER;

    static {
        if (class_310.method_1551() == null) class_310.boot();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) mc.field_1687 = new class_638();
        if (mc.field_1724 == null) mc.field_1724 = new class_746();
        try {
            RENDERER = Class.forName("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", true,
                KnotClassLoader.get("smoothgl.mixins.json"));
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private SmoothGLGame() {
    }

    /** Renders one frame; returns the text drawn. */
    static List<String> frame() {
        Host.takeDrawn();
        call(RENDERER, "frame");
        return Host.takeDrawn();
    }

    /** A key press from the window through the game's keyboard handler (class_309 with its mixins, from the same loader). */
    static void press(int key) {
        try {
            Class<?> keyboard = Class.forName("net.minecraft.class_309", true, RENDERER.getClassLoader());
            keyboard.getMethod("method_1466", long.class, int.class, int.class, int.class, int.class)
                .invoke(keyboard.getConstructor().newInstance(), 0L, key, 0, 1, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The render-section manager of the joined world (a class of the mixin-applying loader). */
    static Object manager() {
        return call(call(RENDERER, "instance"), "getRenderSectionManager");
    }

    static Object call(Object target, String method) {
        try {
            Class<?> type = target instanceof Class<?> c ? c : target.getClass();
            return type.getMethod(method).invoke(target instanceof Class<?> ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object target, String name) {
        try {
            var f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
