package land.webgui.browser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import land.webgui.WebGUIMod;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * The system cursor follows the one the page asks for, by its CSS name.
 *
 * <p>Each GLFW standard shape is created once and kept, so asking again costs nothing.
 */
final class BrowserCursor {

    // GLFW standard cursor shapes.
    private static final int IBEAM_CURSOR = 0x36002;
    private static final int CROSSHAIR_CURSOR = 0x36003;
    private static final int HAND_CURSOR = 0x36004;
    private static final int HRESIZE_CURSOR = 0x36005;
    private static final int VRESIZE_CURSOR = 0x36006;
    private static final int RESIZE_NWSE_CURSOR = 0x36007;
    private static final int RESIZE_NESW_CURSOR = 0x36008;
    private static final int RESIZE_ALL_CURSOR = 0x36009;

    /** Created on first request and kept. */
    private static final Map<Integer, Long> SHAPES = new HashMap<>();

    /** Every cursor name a page has asked for, so each is logged only once. */
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    /**
     * The name last applied. It starts as the arrow, so a first request for "default" changes
     * nothing.
     */
    private String current = "default";

    void set(String cssCursor) {
        // A null name is treated as "default".
        String wanted = cssCursor == null ? "default" : cssCursor;
        if (wanted.equals(current)) return;

        // Recorded before the lookup, so asking again for a name with no shape returns early too.
        current = wanted;
        long handle = shapeFor(wanted);
        if (SEEN.add(wanted)) {
            // A name with no shape of its own still reaches here, so the log shows what the page asked for.
            WebGUIMod.LOGGER.debug("webgui: cursor \"{}\" -> {}", wanted,
                    handle == 0L ? "no shape, left as the arrow" : "a shape of its own");
        }
        apply(handle);
    }

    /** Put the arrow back. */
    void reset() {
        if ("default".equals(current)) return;
        current = "default";
        // Handle 0 gives the window its default cursor back.
        apply(0L);
    }

    private static void apply(long cursor) {
        class_310 minecraft = class_310.method_1551();
        // Before the window exists there is nothing to set, but current has already been updated.
        if (minecraft == null || minecraft.method_22683() == null) return;
        long window = minecraft.method_22683().method_4490();
        GLFW.glfwSetCursor(window, cursor);
    }

    /** {@code 0} for "the window's own", which is what an unknown or unspecified name gets. */
    private static long shapeFor(String cssCursor) {
        int shape = switch (cssCursor) {
            case "pointer", "grab", "grabbing" -> HAND_CURSOR;
            case "text", "vertical-text" -> IBEAM_CURSOR;
            case "crosshair", "cell" -> CROSSHAIR_CURSOR;
            case "ew-resize", "e-resize", "w-resize", "col-resize" -> HRESIZE_CURSOR;
            case "ns-resize", "n-resize", "s-resize", "row-resize" -> VRESIZE_CURSOR;
            case "nwse-resize", "nw-resize", "se-resize" -> RESIZE_NWSE_CURSOR;
            case "nesw-resize", "ne-resize", "sw-resize" -> RESIZE_NESW_CURSOR;
            case "move", "all-scroll" -> RESIZE_ALL_CURSOR;
            default -> 0;
        };
        if (shape == 0) return 0L;
        // Created on the first request for a shape and not destroyed by anything here, so each
        // shape is made at most once.
        return SHAPES.computeIfAbsent(shape, GLFW::glfwCreateStandardCursor);
    }
}
