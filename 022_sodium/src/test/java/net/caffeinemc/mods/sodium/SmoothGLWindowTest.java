/*
 * Starts one hidden 4.5 core-profile GLFW window for the class, then defines a copy of class_310
 * from bytes passed through the mixin loader's transform, so tests run the client with its mixins
 * against a real window. Each test builds fresh clients through started(), which gives them the
 * window handle and runs two frames through tick. The keyboard test sends real X11 key events with
 * f6 and polls GLFW until the key state changes. GL calls rely on the context open() made current
 * on the test thread.
 */
package net.caffeinemc.mods.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.smoothgl.memory.FrameArena;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.CameraState;
import net.caffeinemc.mods.sodium.client.smoothgl.perceptual.PerceptualLayer;
import net.caffeinemc.mods.sodium.client.smoothgl.upload.SmoothGLUploadRing;
import net.caffeinemc.mods.sodium.client.smoothgl.upload.UploadSlice;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.class_1041;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.linux.X11;
import org.lwjgl.system.linux.XEvent;

/** The mixins on the client and the GL 4.5 code with a real hidden GLFW window and context (needs a display). */
class SmoothGLWindowTest {
    /**
     * GLFW handle of the hidden window; it stays 0 when open() stops before the window is made,
     * which close() checks.
     */
    private static long window;
    /**
     * class_310 as defined from the transformed bytes, separate from the class_310 the test links
     * against, so every client call here goes through reflection on it.
     */
    private static Class<?> client;

    @BeforeAll
    static void open() throws Exception {
        // Skips the whole class without an X display instead of failing in glfwInit.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
        assertTrue(GLFW.glfwInit());
        // Hidden, so nothing opens on screen; the hints below ask for the 4.5 core context that
        // the GL45C calls need.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 5);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        window = GLFW.glfwCreateWindow(64, 64, "SmoothGL", 0, 0);
        GLFW.glfwMakeContextCurrent(window);
        // Loads LWJGL's function pointers for the current context; without it the GL45C calls in
        // the upload test have no capabilities.
        GL.createCapabilities();
        // The tests' mixin-applying loader leaves the running client to the host: this client class gets its mixins
        // (HighPollInputMixin, KillSwitchMixin) from that loader, as the start's loader gives them.
        ClassLoader knot = KnotClassLoader.get("smoothgl.mixins.json");
        // transform is not public, so it is looked up on the loader's concrete class and opened
        // with setAccessible.
        Method transform = knot.getClass().getDeclaredMethod("transform", String.class, byte[].class);
        transform.setAccessible(true);
        byte[] b;
        try (InputStream in = class_310.class.getResourceAsStream("class_310.class")) {
            // Reads the plain class file from the classpath and gets back the same class with the
            // mixins applied.
            b = (byte[]) transform.invoke(knot, class_310.class.getName(), in.readAllBytes());
        }
        // A child loader is needed because defineClass is protected; its parent supplies every
        // other class, so only class_310 is the transformed one.
        client = new ClassLoader(SmoothGLWindowTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(class_310.class.getName(), b, 0, b.length);
            }
        }.define();
    }

    @AfterAll
    static void close() {
        GL.setCapabilities(null);
        if (window != 0) GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    /** A client given the window after its init (the stand-in window has no handle then), after two ticks. */
    private static Object started() throws ReflectiveOperationException {
        // The window's handle is set right after construction, before any tick, so the first frame
        // already polls the real window.
        Object mc = client.getConstructor().newInstance();
        ((class_1041) client.getMethod("method_22683").invoke(mc)).handle = window;
        tick(mc);
        tick(mc);
        return mc;
    }

    private static void tick(Object mc) throws ReflectiveOperationException {
        client.getMethod("method_1523", boolean.class).invoke(mc, true);
    }

    @Test
    void SG_J8_cursorCallbackRegisteredOnceChainedAndTurnsTheCamera_F15() throws ReflectiveOperationException {
        // Clears any earlier cursor callback, so the one read back below can only come from the
        // client's start.
        GLFW.glfwSetCursorPosCallback(window, null);
        started();
        CameraState camera = PerceptualLayer.cameraState();
        camera.updateBaseline(0, 64, 0, 0, 0);
        // Setting null returns the callback the client installed, which the test then calls by
        // hand.
        var installed = GLFW.glfwSetCursorPosCallback(window, null);
        // Two positions 20 pixels apart in x; the expected yaw of 3 is 20 × 0.15, so only the step
        // counts and the first position just sets where it starts.
        installed.invoke(window, 5, 5);
        installed.invoke(window, 25, 5);
        assertEquals(3f, camera.yaw(), 1e-4f);
        if (GLFW.glfwRawMouseMotionSupported()) assertEquals(GLFW.GLFW_TRUE, GLFW.glfwGetInputMode(window, GLFW.GLFW_RAW_MOUSE_MOTION));
        // A callback set before the start must still get events: one call to the client's callback
        // has to reach it exactly once.
        int[] previous = {0};
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> previous[0]++);
        started();
        GLFW.glfwSetCursorPosCallback(window, null).invoke(window, 1, 1);
        assertEquals(1, previous[0]);
    }

    /** Sends a real F6 key event to the window through the X server and lets GLFW read it. */
    private static void f6(int type) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XEvent event = XEvent.calloc(stack);
            long display = GLFWNativeX11.glfwGetX11Display(), xwindow = GLFWNativeX11.glfwGetX11Window(window);
            event.xkey().type(type).display(display).window(xwindow).time(1).same_screen(true)
                .keycode(GLFW.glfwGetKeyScancode(GLFW.GLFW_KEY_F6));
            X11.XSendEvent(display, xwindow, false, X11.KeyPressMask | X11.KeyReleaseMask, event);
        }
        int state = type == X11.KeyPress ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        // Polls up to 200 times with 10 ms waits, about 2 s, until GLFW's key state matches; a
        // lost event just ends the loop without failing here.
        for (int i = 0; i < 200 && GLFW.glfwGetKey(window, GLFW.GLFW_KEY_F6) != state; i++) GLFW.glfwWaitEventsTimeout(0.01);
    }

    @Test
    void SG_J9_f6PressFlipsReprojectionOnce() throws ReflectiveOperationException {
        Object mc = started();
        // The static flag is restored in finally, so a failed run does not leave reprojection
        // flipped for other tests.
        boolean before = PerceptualLayer.reprojectionEnabled, after;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            f6(X11.KeyPress);
            // Two frames while F6 is held: the test expects one flip, not one per frame.
            tick(mc);
            tick(mc);
            f6(X11.KeyRelease);
            tick(mc);
        } finally {
            System.setOut(out);
            after = PerceptualLayer.reprojectionEnabled;
            PerceptualLayer.reprojectionEnabled = before;
        }
        assertEquals(!before, after);
        // Exactly one printed line; strip drops the trailing newline.
        assertEquals("[SmoothGL] reprojection = " + after, printed.toString().strip());
    }

    @Test
    void SG_J38_uploadRingSlicesMappedBufferAndWraps_frameArenaBumpsAndResets() {
        // The assertions expect slices aligned to 256: 100 bytes take the first 256, and 300 bytes
        // round up to 512 at offset 256.
        SmoothGLUploadRing ring = new SmoothGLUploadRing(1024);
        ring.alloc(100);
        UploadSlice second = ring.alloc(300);
        assertEquals(256, second.getOffset());
        assertEquals(512, second.getSize());
        // Writing through the slice pointer and reading back with glGetNamedBufferSubData checks
        // that the pointer maps the GL buffer at the slice's offset.
        MemoryUtil.memPutInt(second.getPointer(), 0x5EED);
        int[] read = new int[1];
        GL45C.glGetNamedBufferSubData(ring.getBufferId(), 256, read);
        assertEquals(0x5EED, read[0]);
        // The test expects a further 256-byte slice to start back at offset 0.
        assertEquals(0, ring.alloc(256).getOffset());
        ring.reset();
        assertEquals(0, ring.alloc(1).getOffset());
        ring.destroy();
        assertFalse(GL45C.glIsBuffer(second.getBufferId()));
        FrameArena arena = new FrameArena(64);
        ByteBuffer old = arena.alloc(48);
        // 48 of 64 bytes are used, so 17 more (65 in all) must throw.
        assertThrows(IllegalStateException.class, () -> arena.alloc(17));
        arena.reset();
        arena.alloc(64).putInt(0, 7);
        // After reset the 64-byte block starts where the old 48-byte one did, so the 7 shows
        // through the old buffer.
        assertEquals(7, old.getInt(0));
        arena.destroy();
    }
}
