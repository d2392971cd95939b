// Stand-in for the game class net.minecraft.class_312 (the mouse handler) under intermediary names: the window's
// buttons, cursor and wheel go to the open screen at the cursor's GUI position, else (grabbed) to the game.
package net.minecraft;

public class class_312 {
    private boolean left, right;
    private double x, y;
    private class_11910 held;
    /** Whether the game holds the cursor (no screen open); the start grabs it when it joins. */
    public boolean grabbed;
    private boolean ignoreFirstMove;

    /** The game takes the mouse (true) or lets it go: taking it puts the pointer at the window's centre, and the move
     *  that follows turns nothing, as the game does. */
    public void grab(boolean grab) {
        if (grab && !grabbed) {
            class_1041 window = class_310.method_1551().method_22683();
            x = window.method_4480() / 2.0;
            y = window.method_4507() / 2.0;
            ignoreFirstMove = true;
        }
        grabbed = grab;
    }

    /** Left and right button held; the cursor in window pixels. */
    public boolean method_1608() { return left; }
    public boolean method_1609() { return right; }
    public double method_1603() { return x; }
    public double method_1604() { return y; }

    private static double gui(double v) { return v / class_310.method_1551().method_22683().method_4495(); }

    /** A button pressed (1) or released (0): to the open screen; with none, a press grabs the cursor, and once grabbed left attacks and right uses. */
    public void method_1601(long window, class_11910 input, int action) {
        if (input.button() == 0) left = action == 1;
        if (input.button() == 1) right = action == 1;
        held = action == 1 ? input : null;
        class_310 mc = class_310.method_1551();
        class_11909 click = new class_11909(gui(x), gui(y), input);
        if (mc.field_1755 != null) {
            // a press goes to the screen unless a listener of the screen's allow-click event (Fabric's) takes it
            if (action == 1 && net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseClick(mc.field_1755).invoker().allowMouseClick(mc.field_1755, click)) mc.field_1755.method_25402(click, false);
            else mc.field_1755.method_25406(click);
        } else if (action == 1 && !grabbed) {
            grab(true);
        } else if (action == 1) {
            class_304.method_1416(class_3675.class_307.field_1672.method_1447(input.button()), true);
            mc.click(input.button());
        }
        if (action == 0) class_304.method_1416(class_3675.class_307.field_1672.method_1447(input.button()), false);
    }

    /** The cursor moved (window pixels): a drag on the open screen while a button is held; with none open, the grabbed
     *  mouse's movement adds to the turn of the player's next update (all but the first move after the grab). */
    public void method_1600(long window, double x, double y) {
        double dx = x - this.x, dy = y - this.y;
        boolean first = ignoreFirstMove;
        ignoreFirstMove = false;
        this.x = x;
        this.y = y;
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null && held != null) mc.field_1755.method_25403(new class_11909(gui(x), gui(y), held), gui(dx), gui(dy));
        if (mc.field_1755 == null && grabbed && !first) {
            cursorDeltaX += dx;
            cursorDeltaY += dy;
        }
    }

    /** The mouse wheel turned: the open screen scrolls at the cursor (no hotbar scrolling in the stand-in). */
    public void method_1598(long window, double horizontal, double vertical) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) mc.field_1755.method_25401(gui(x), gui(y), horizontal, vertical);
    }

    /** Cursor movement since the last update (the grabbed mouse's; tests may set it). */
    public double cursorDeltaX, cursorDeltaY;

    /** Turns the player by the cursor movement since the last update. */
    public void method_1606(double timeDelta) {
        double dx = cursorDeltaX, dy = cursorDeltaY;
        cursorDeltaX = cursorDeltaY = 0;
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) mc.field_1724.method_5872(dx, dy);
    }
}
