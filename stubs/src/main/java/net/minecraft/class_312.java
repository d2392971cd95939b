// Stand-in for the game class net.minecraft.class_312 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_312 {
    public boolean method_1608() { return false; }
    public boolean method_1609() { return false; }
    public double method_1603() { return 0; }
    public double method_1604() { return 0; }
    /** The mouse wheel turned (no hotbar scrolling in the stand-in). */
    public void method_1598(long window, double horizontal, double vertical) {
    }

    /** Cursor movement since the last update; the start and tests set it. */
    public double cursorDeltaX, cursorDeltaY;

    /** Turns the player by the cursor movement since the last update. */
    public void method_1606(double timeDelta) {
        double dx = cursorDeltaX, dy = cursorDeltaY;
        cursorDeltaX = cursorDeltaY = 0;
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) mc.field_1724.method_5872(dx, dy);
    }
}
