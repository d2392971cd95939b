/*
 * Checks the cursor's per-frame request rule. Within one frame a later request replaces an earlier
 * one, and beginning the next frame resets the request to the arrow.
 */
package gg.quavitia.graphite.accessibility;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class CursorTest {

    /**
     * Reads the singleton's private cursorType by reflection; a renamed field makes this throw.
     */
    static Object requested() throws Exception {
        Field f = Cursor.class.getDeclaredField("cursorType");
        f.setAccessible(true);
        return f.get(Cursor.INSTANCE);
    }

    @Test
    void AC_J1_J2_J3_J4_lastRequestOfTheFrameWinsUntilTheNextFrame() throws Exception {
        Cursor.INSTANCE.beginFrame();
        Cursor.INSTANCE.request(CursorType.IBEAM);
        Cursor.INSTANCE.request(CursorType.HAND);
        assertEquals(CursorType.HAND, requested());
        // SDL video is not up here, so every system cursor is 0 and applying it changes nothing.
        assertEquals(0L, CursorType.HAND.getCursorId());
        Cursor.INSTANCE.endFrame();
        // Ending the frame and then beginning a new one must leave the default arrow requested.
        Cursor.INSTANCE.beginFrame();
        assertEquals(CursorType.ARROW, requested());
    }
}
