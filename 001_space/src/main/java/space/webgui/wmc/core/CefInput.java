package space.webgui.wmc.core;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.cef.browser.OffscreenBrowser;

import space.webgui.wmc.api.ImeEvent;
import space.webgui.wmc.api.Input;
import space.webgui.wmc.api.MouseButton;

/**
 * {@link Input} for a {@link CefWebView}.
 *
 * <p>Every call is turned into an AWT event whose source is the browser's own event source
 * component, and handed to the browser.
 *
 * <p>Button and key releases have to carry the button or modifier they release, which is
 * why the held state is kept here.
 */
final class CefInput implements Input {

    private final OffscreenBrowser browser;

    /** Where events are <em>claimed</em> to come from. */
    private final Component source;

    private static final int BUTTON_MASKS = InputEvent.BUTTON1_DOWN_MASK
            | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;

    private int modifiers;
    private double lastX;
    private double lastY;

    CefInput(OffscreenBrowser browser) {
        this.browser = browser;
        this.source = browser.eventSource();
    }

    @Override
    public void moveTo(double x, double y, boolean leftDown) {
        lastX = x;
        lastY = y;
        // The left-button mask is added to this one event only and never stored in the held state.
        // A drag can therefore be reported without any press() call.
        int m = leftDown ? modifiers | InputEvent.BUTTON1_DOWN_MASK : modifiers;
        browser.send(new MouseEvent(source, MouseEvent.MOUSE_MOVED, now(), m, round(x), round(y), 0, false));
    }

    @Override
    public void moveOut() {
        // Reported at the last known pointer position.
        browser.send(new MouseEvent(source, MouseEvent.MOUSE_EXITED, now(), modifiers, round(lastX), round(lastY), 0, false));
    }

    @Override
    public void press(MouseButton button, double x, double y, int clickCount) {
        lastX = x;
        lastY = y;
        modifiers |= downMask(button);
        // The click count is raised to at least 1, so a count of 0 or less is sent as a single
        // click.
        browser.send(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, now(), modifiers,
                round(x), round(y), Math.max(1, clickCount), false, awtButton(button)));
    }

    @Override
    public void release(MouseButton button, double x, double y) {
        lastX = x;
        lastY = y;
        // The mask is taken before the button is cleared, so the release event still carries the
        // released button's down bit.
        int mask = modifiers;
        modifiers &= ~downMask(button);
        // The released button is part of the event.
        browser.send(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, now(), mask,
                round(x), round(y), 1, false, awtButton(button)));
    }

    @Override
    public void scroll(double x, double y, double deltaX, double deltaY) {
        if (deltaX != 0) {
            browser.send(wheel(x, y, MouseWheelEvent.WHEEL_UNIT_SCROLL, deltaX, true));
        }
        // If both deltas are zero, no event is sent.
        if (deltaY != 0) {
            browser.send(wheel(x, y, MouseWheelEvent.WHEEL_UNIT_SCROLL, deltaY, false));
        }
    }

    private MouseWheelEvent wheel(double x, double y, int unit, double amount, boolean horizontal) {
        // Horizontal scrolling is sent as a shifted wheel event.
        int m = horizontal ? modifiers | InputEvent.SHIFT_DOWN_MASK : modifiers;
        // AWT's wheel rotation has the opposite sign to the incoming delta; a delta
        // that rounds to zero still moves one notch.
        int rotation = (int) Math.round(-amount);
        // Examples: amount 0.3 gives round(-0.3) = 0, which becomes -1. Amount 2.6 gives -3.
        // Amount 0 gives 1.
        if (rotation == 0) {
            rotation = amount > 0 ? -1 : 1;
        }
        return new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, now(), m,
                round(x), round(y), 0, false, unit, 3, rotation);
    }

    @Override
    public void keyDown(int keyCode, int scanCode, int keyModifiers) {
        // This replaces the key modifiers in the held state and keeps any button bits set
        // by press().
        modifiers = (modifiers & BUTTON_MASKS) | GlfwKeys.toAwtModifiers(keyModifiers);
        send(KeyEvent.KEY_PRESSED, keyCode, scanCode);
    }

    @Override
    public void keyUp(int keyCode, int scanCode, int keyModifiers) {
        modifiers = (modifiers & BUTTON_MASKS) | GlfwKeys.toAwtModifiers(keyModifiers);
        send(KeyEvent.KEY_RELEASED, keyCode, scanCode);
    }

    private void send(int id, int keyCode, int scanCode) {
        KeyEvent event = new KeyEvent(source, id, now(), modifiers,
                GlfwKeys.toAwtKey(keyCode), KeyEvent.CHAR_UNDEFINED);
        // The scan code is applied after construction because the KeyEvent constructor takes none.
        ScanCodes.apply(event, scanCode);
        browser.send(event);
    }

    @Override
    public void type(char character, int keyModifiers) {
        // KEY_TYPED carries the character and says nothing about which physical key
        // produced it.
        browser.send(new KeyEvent(source, KeyEvent.KEY_TYPED, now(),
                GlfwKeys.toAwtModifiers(keyModifiers), KeyEvent.VK_UNDEFINED, character));
    }

    @Override
    public void ime(ImeEvent event) {
        // Composed text (dead keys, IME) is not supported; ordinary typing goes through type().
        throw new UnsupportedOperationException(
                "composed text input is not implemented yet; ordinary typing works");
    }

    @Override
    public void focus(boolean focused) {
        browser.setFocus(focused);
    }

    /**
     * Math.round rounds half up: 2.5 becomes 3 and -2.5 becomes -2.
     */
    private static int round(double value) {
        return (int) Math.round(value);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static int awtButton(MouseButton button) {
        return switch (button) {
            case LEFT -> MouseEvent.BUTTON1;
            case MIDDLE -> MouseEvent.BUTTON2;
            case RIGHT -> MouseEvent.BUTTON3;
        };
    }

    private static int downMask(MouseButton button) {
        return switch (button) {
            case LEFT -> InputEvent.BUTTON1_DOWN_MASK;
            case MIDDLE -> InputEvent.BUTTON2_DOWN_MASK;
            case RIGHT -> InputEvent.BUTTON3_DOWN_MASK;
        };
    }
}
