package space.webgui.wmc.core;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Writes native scan codes into AWT key events through sun.misc.Unsafe, when the JVM allows it.
 */
final class ScanCodes {

    private static final Object UNSAFE = unsafe();
    /**
     * Declared after UNSAFE because static fields initialize in textual order and offset() reads
     * UNSAFE; swapped, it would always see null and return -1.
     */
    private static final long OFFSET = offset();

    private ScanCodes() {}

    /** True when the host JVM allows native scancodes to be supplied through reflection. */
    static boolean available() {
        return UNSAFE != null && OFFSET != -1L;
    }

    /** Supplies native key information. Unsafe library may not be available. Failures are ignored. */
    static void apply(KeyEvent event, int scanCode) {
        // A zero scan code leaves the event's field untouched.
        if (!available() || scanCode == 0) {
            return;
        }
        try {
            Class<?> unsafe = UNSAFE.getClass();
            Method put = unsafe.getMethod("putLong", Object.class, long.class, long.class);
            put.invoke(UNSAFE, event, OFFSET, (long) scanCode);
        } catch (ReflectiveOperationException | RuntimeException | Error ignored) {
        }
    }

    private static Object unsafe() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException | Error ignored) {
            // Any failure turns the feature off, so apply() becomes a no-op.
            return null;
        }
    }

    private static long offset() {
        if (UNSAFE == null) {
            return -1L;
        }
        try {
            Field field = KeyEvent.class.getDeclaredField("scancode");
            Class<?> unsafe = UNSAFE.getClass();
            Method offset = unsafe.getMethod("objectFieldOffset", Field.class);
            // invoke boxes the long that objectFieldOffset returns; the cast unboxes it.
            return (Long) offset.invoke(UNSAFE, field);
        } catch (ReflectiveOperationException | RuntimeException | Error ignored) {
            return -1L;
        }
    }
}
