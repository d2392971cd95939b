package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.telrario.common.compat.McVersion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Loads a schematic file dragged onto the game window.
 *
 * <p>GLFW's file-drop callback takes one listener, so this installs its own callback on the main
 * window through reflection, handles every dropped path inside that call, and then chains whatever
 * callback was installed before it.
 *
 * <ul>
 *   <li>files whose extension isn't a known schematic format are skipped
 *   <li>drops outside a world are ignored, with only a log line
 * </ul>
 */
public final class FileDropHandler {

    private static boolean installed;
    private static Object previous;

    private FileDropHandler() {
    }

    /** Installs the drop callback on the main window, exactly once. */
    public static void install(long window) {
        // The flag is set before the version check and before the try, so a skipped or failed
        // install is never retried.
        if (installed || window == 0L) return;
        installed = true;
        // From this version on the game's own drop handling reaches handleDropped (FileDropMixin).
        if (McVersion.IS_26_3_PLUS) return;
        try {
            Class<?> cbClass = Class.forName("org.lwjgl.glfw.GLFWDropCallbackI");
            Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
            Class<?> dropCb = Class.forName("org.lwjgl.glfw.GLFWDropCallback");
            InvocationHandler handler = (proxy, method, args) -> {
                // Default methods go to their interface body. Object methods are answered on the
                // proxy itself, so hashing or comparing it never reaches the drop logic.
                if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> "BuildPrint drop callback";
                    };
                }
                // Anything other than the three-argument invoke is ignored.
                if (!"invoke".equals(method.getName()) || args == null || args.length != 3) return null;
                long win = (Long) args[0];
                int count = (Integer) args[1];
                long names = (Long) args[2];
                for (int i = 0; i < count; i++) {
                    // The dropped names are read here, inside the callback.
                    String path = (String) dropCb
                            .getMethod("getName", long.class, int.class).invoke(null, names, i);
                    handleDropped(path);
                }
                // The earlier callback gets the same count and names pointer, still inside this
                // callback, after every path here has been handled.
                chainPrevious(cbClass, win, count, names);
                return null;
            };
            Object callback = Proxy.newProxyInstance(
                    FileDropHandler.class.getClassLoader(), new Class[]{cbClass}, handler);
            // glfwSetDropCallback returns the callback it replaced, or null, which is kept for
            // chaining.
            previous = glfw.getMethod("glfwSetDropCallback", long.class, cbClass).invoke(null, window, callback);
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("BuildPrint: could not install the drag-and-drop handler — dropping a "
                    + "schematic on the window won't load it", t);
        }
    }

    private static void chainPrevious(Class<?> cbClass, long win, int count, long names) {
        if (previous == null) return;
        try {
            cbClass.getMethod("invoke", long.class, int.class, long.class).invoke(previous, win, count, names);
        } catch (Throwable t) {
            Buildprint.LOGGER.warn("BuildPrint: chained drop callback failed", t);
        }
    }

    /** Queues one dropped file for loading, if its extension is a known schematic format. */
    public static void handleDropped(String raw) {
        Path path;
        try {
            // Path.of throws on a malformed string; such a drop is skipped without a log line.
            path = Path.of(raw);
        } catch (Exception e) {
            return;
        }
        if (SchematicLibrary.formatLabelFor(path.getFileName().toString()).isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        // Loading runs on the main thread, and the in-world check happens when the task runs, not
        // at drop time.
        mc.execute(() -> {
            if (mc.player == null) {
                Buildprint.LOGGER.info("BuildPrint: ignored dropped schematic {} (not in a world)", path);
                return;
            }
            BuildprintClient.VOICE.info("buildprint.drop.loading",
                    path.getFileName().toString()).send();
            SchematicLoader.loadIntoWorld(path, null);
        });
    }
}
