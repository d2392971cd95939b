package com.brivezo.compat;

import com.telrario.common.compat.Keys;

import net.minecraft.client.Minecraft;

/**
 * Mouse button state, tracked from the raw button events.
 */
public final class RawMouse {

    /** One bit per button code. */
    private static int down;

    private RawMouse() {
    }

    /** Records a press or release; buttons outside 0..31 are ignored. */
    public static void onButton(int button, int action) {
        // An int holds 32 bits, and Java masks the shift count, so 1 << 32 would be 1 and would
        // alias button 0.
        if (button < 0 || button >= 32) return;
        // Any action other than press or release leaves the state as it is.
        if (action == Keys.PRESS) down |= 1 << button;
        else if (action == Keys.RELEASE) down &= ~(1 << button);
    }

    /**
     * Is this button down while the mouse is grabbed? When it isn't grabbed,
     * the recorded state is cleared.
     */
    public static boolean isDown(int button) {
        if (button < 0 || button >= 32) return false;
        Minecraft mc = Minecraft.getInstance();
        // Clearing here means presses recorded while the mouse was free don't count once it is
        // grabbed again.
        if (mc.mouseHandler == null || !mc.mouseHandler.isMouseGrabbed()) {
            down = 0;
            return false;
        }
        return (down & (1 << button)) != 0;
    }

    public static void clear() {
        down = 0;
    }
}
