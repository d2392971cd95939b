// Stand-in for LWJGL 2's mouse input (the 1.8.9 game generation): the wheel delta of the current mouse event.
package org.lwjgl.input;

public final class Mouse {
    private static int eventDWheel;

    private Mouse() {}

    /** Wheel movement of the current event (positive: away from the user). */
    public static int getEventDWheel() {
        return eventDWheel;
    }

    /** The start or a test makes the current event a wheel turn. */
    public static void setEventDWheel(int wheel) {
        eventDWheel = wheel;
    }
}
