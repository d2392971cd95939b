/*
 * Sends GLFW key presses and releases into a WebBrowser page. On Linux, down and up first try
 * send, which builds an AWT KeyEvent by reflection on the classes and private fields behind
 * browser.view().input() and passes it to the page's send(KeyEvent) method; symbol supplies the
 * event's keyChar. When that path is off or fails, the browser's own sendKeyPress and
 * sendKeyRelease are used. The static broken flag is shared by all calls, so one failure moves
 * every later key to that fallback.
 */
package com.velratro.module;

import static org.lwjgl.glfw.GLFW.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.Locale;

import land.webgui.browser.WebBrowser;

import org.slf4j.LoggerFactory;

import space.webgui.wmc.api.Input;

// Под Linux клавиши уходят в страницу готовым KeyEvent через внутренности обёртки (рефлексия).
// Если это не удалось, путь отключается и используются обычные sendKeyPress/sendKeyRelease.
final class PageKeys {

    /**
     * Read once at class load; with no os.name property the empty default keeps the reflective
     * path off.
     */
    private static final boolean LINUX = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .contains("linux");
    /**
     * Set by send on its first failure and never cleared here, so the warning is logged once and
     * later calls return false at once.
     */
    private static boolean broken;

    // Нажатие клавиши GLFW в страницу
    static void down(WebBrowser browser, int key, int scanCode, int mods) {
        // On fallback the method returns at once, so the extra typed '\r' below goes out only
        // after the reflective path succeeded.
        if (!send(browser, KeyEvent.KEY_PRESSED, key, scanCode, mods)) {
            browser.sendKeyPress(key, scanCode, mods);
            return;
        }
        // Enter дополнительно отправляется как набранный символ
        if (key == GLFW_KEY_ENTER || key == GLFW_KEY_KP_ENTER) {
            browser.sendKeyTyped('\r', mods);
        }
    }

    // Отпускание клавиши GLFW в страницу
    static void up(WebBrowser browser, int key, int scanCode, int mods) {
        if (!send(browser, KeyEvent.KEY_RELEASED, key, scanCode, mods)) {
            browser.sendKeyRelease(key, scanCode, mods);
        }
    }

    // Символ для keyChar: служебные клавиши дают коды 0xFFxx, буквы учитывают Shift,
    // прочий печатный ASCII идёт как есть, остальное 0
    private static int symbol(int key, boolean shift) {
        // GLFW letter codes equal uppercase ASCII, so without Shift 32 is added: key 'A' (65)
        // gives 97, 'a'. A printable key such as '1' (49) passes unchanged whatever the modifiers,
        // and keys above 0x7E, such as F1, give 0.
        return switch (key) {
            case GLFW_KEY_ESCAPE -> 0xFF1B;
            case GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER -> 0xFF0D;
            case GLFW_KEY_TAB -> 0xFF09;
            case GLFW_KEY_BACKSPACE -> 0xFF08;
            case GLFW_KEY_INSERT -> 0xFF63;
            case GLFW_KEY_DELETE -> 0xFFFF;
            case GLFW_KEY_RIGHT -> 0xFF53;
            case GLFW_KEY_LEFT -> 0xFF51;
            case GLFW_KEY_DOWN -> 0xFF54;
            case GLFW_KEY_UP -> 0xFF52;
            case GLFW_KEY_PAGE_UP -> 0xFF55;
            case GLFW_KEY_PAGE_DOWN -> 0xFF56;
            case GLFW_KEY_HOME -> 0xFF50;
            case GLFW_KEY_END -> 0xFF57;
            case GLFW_KEY_LEFT_SHIFT -> 0xFFE1;
            case GLFW_KEY_LEFT_CONTROL -> 0xFFE3;
            case GLFW_KEY_LEFT_ALT -> 0xFFE9;
            case GLFW_KEY_RIGHT_SHIFT -> 0xFFE2;
            case GLFW_KEY_RIGHT_CONTROL -> 0xFFE4;
            case GLFW_KEY_RIGHT_ALT -> 0xFFEA;
            default -> key >= 'A' && key <= 'Z'
                    ? shift ? key : key + ('a' - 'A')
                    : key >= 0x20 && key < 0x7F ? key : 0;
        };
    }

    // Строит KeyEvent средствами обёртки и отдаёт его её браузеру; при любой ошибке путь отключается навсегда
    private static boolean send(WebBrowser browser, int type, int key, int scanCode, int mods) {
        // A null view counts as unavailable without setting broken, and returning false lets down
        // and up use the plain browser calls.
        if (!LINUX || broken || browser.view() == null) return false;
        try {
            Input input = browser.view().input();
            var loader = input.getClass().getClassLoader();
            var glfwKeys = Class.forName("space.webgui.wmc.core.GlfwKeys", true, loader);
            Method toVk = open(glfwKeys.getDeclaredMethod("toAwtKey", int.class));
            Method toMods = open(glfwKeys.getDeclaredMethod("toAwtModifiers", int.class));
            // The input's private fields give the component used as the event source and the page
            // object that receives it; a wrong type throws ClassCastException, which the catch
            // below also handles.
            var source = (Component) open(input.getClass().getDeclaredField("source")).get(input);
            var page = open(input.getClass().getDeclaredField("browser")).get(input);

            var event = new KeyEvent(
                    source,
                    type,
                    System.currentTimeMillis(),
                    (int) toMods.invoke(null, mods),
                    (int) toVk.invoke(null, key),
                    (char) symbol(key, (mods & GLFW_MOD_SHIFT) != 0)
            );
            // скан-код записывается в событие
            open(Class.forName("space.webgui.wmc.core.ScanCodes", true, loader)
                    .getDeclaredMethod("apply", KeyEvent.class, int.class))
                    .invoke(null, event, scanCode);
            for (var m : page.getClass().getMethods()) {
                if (m.getName().equals("send") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == KeyEvent.class) {
                    open(m).invoke(page, event);
                    return true;
                }
            }
            throw new NoSuchMethodException("send(KeyEvent)");
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            LoggerFactory.getLogger("velratro").warn("browser keys", e);
            return false;
        }
    }

    /**
     * Turns off access checks on the member and returns it, so a lookup can be opened and used in
     * one expression.
     */
    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }

    private PageKeys() {
    }
}
