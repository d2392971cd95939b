/*
 * Translates SDL2 keyboard scan codes and modifier masks into GLFW key codes and modifier flags,
 * and SDL2 scan codes into Windows scan codes. The three static methods are plain lookups over
 * constants, with no mutable state, so calls need no order and can come from any thread. Runs of
 * keys that are consecutive in SDL (letters, digits, function keys, keypad digits) are mapped by
 * offset arithmetic first, and a switch then matches the remaining keys one at a time. Any value
 * with no mapping yields 0.
 */
package land.webgui.browser;

import org.lwjgl.glfw.GLFW;

/**
 * SDL2 scan codes and modifiers to GLFW key codes and modifiers, and to Windows scan codes
 * where a scan code is asked for.
 */
final class SdlKeys {

    /**
     * Everything here is static and stateless, so the private constructor keeps the class from
     * being instantiated.
     */
    private SdlKeys() {}

    /** SDL2 scan codes to GLFW key codes; {@code 0} where there is none to give. */
    static int toGlfwKey(int sdl) {
        // Letters are consecutive in both SDL and GLFW, so the offset from A carries over: SDL 6
        // is two past A and gives GLFW_KEY_A + 2.
        if (sdl >= SDL_SCANCODE_A && sdl <= SDL_SCANCODE_Z) {
            return GLFW.GLFW_KEY_A + (sdl - SDL_SCANCODE_A);
        }
        // Digits 1 to 9 form a run in both schemes. SDL places 0 after 9, at 39, while GLFW places
        // it before 1, so 0 cannot join this range and is matched on its own just below.
        if (sdl >= SDL_SCANCODE_1 && sdl <= SDL_SCANCODE_9) {
            return GLFW.GLFW_KEY_1 + (sdl - SDL_SCANCODE_1);
        }
        if (sdl == SDL_SCANCODE_0) return GLFW.GLFW_KEY_0;
        // F1 to F12 are consecutive in both: SDL 60 gives GLFW_KEY_F1 + 2. Function keys past F12
        // have no case anywhere and return 0.
        if (sdl >= SDL_SCANCODE_F1 && sdl <= SDL_SCANCODE_F12) {
            return GLFW.GLFW_KEY_F1 + (sdl - SDL_SCANCODE_F1);
        }
        // The keypad repeats the digit layout. KP_1 to KP_9 is a run, and KP_0 comes after it at
        // 98, so KP_0 is listed in the switch instead.
        if (sdl >= SDL_SCANCODE_KP_1 && sdl <= SDL_SCANCODE_KP_9) {
            return GLFW.GLFW_KEY_KP_1 + (sdl - SDL_SCANCODE_KP_1);
        }

        // Every other key is matched one by one. A value with no constant here, such as 50 or
        // anything from 100 to 223 or above 231, reaches the default and returns 0.
        return switch (sdl) {
            case SDL_SCANCODE_RETURN -> GLFW.GLFW_KEY_ENTER;
            case SDL_SCANCODE_ESCAPE -> GLFW.GLFW_KEY_ESCAPE;
            case SDL_SCANCODE_BACKSPACE -> GLFW.GLFW_KEY_BACKSPACE;
            case SDL_SCANCODE_TAB -> GLFW.GLFW_KEY_TAB;
            case SDL_SCANCODE_SPACE -> GLFW.GLFW_KEY_SPACE;
            case SDL_SCANCODE_MINUS -> GLFW.GLFW_KEY_MINUS;
            case SDL_SCANCODE_EQUALS -> GLFW.GLFW_KEY_EQUAL;
            case SDL_SCANCODE_LEFTBRACKET -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case SDL_SCANCODE_RIGHTBRACKET -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case SDL_SCANCODE_BACKSLASH -> GLFW.GLFW_KEY_BACKSLASH;
            case SDL_SCANCODE_SEMICOLON -> GLFW.GLFW_KEY_SEMICOLON;
            case SDL_SCANCODE_APOSTROPHE -> GLFW.GLFW_KEY_APOSTROPHE;
            case SDL_SCANCODE_GRAVE -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            case SDL_SCANCODE_COMMA -> GLFW.GLFW_KEY_COMMA;
            case SDL_SCANCODE_PERIOD -> GLFW.GLFW_KEY_PERIOD;
            case SDL_SCANCODE_SLASH -> GLFW.GLFW_KEY_SLASH;
            case SDL_SCANCODE_CAPSLOCK -> GLFW.GLFW_KEY_CAPS_LOCK;
            case SDL_SCANCODE_PRINTSCREEN -> GLFW.GLFW_KEY_PRINT_SCREEN;
            case SDL_SCANCODE_SCROLLLOCK -> GLFW.GLFW_KEY_SCROLL_LOCK;
            case SDL_SCANCODE_PAUSE -> GLFW.GLFW_KEY_PAUSE;
            case SDL_SCANCODE_INSERT -> GLFW.GLFW_KEY_INSERT;
            case SDL_SCANCODE_HOME -> GLFW.GLFW_KEY_HOME;
            case SDL_SCANCODE_PAGEUP -> GLFW.GLFW_KEY_PAGE_UP;
            case SDL_SCANCODE_DELETE -> GLFW.GLFW_KEY_DELETE;
            case SDL_SCANCODE_END -> GLFW.GLFW_KEY_END;
            case SDL_SCANCODE_PAGEDOWN -> GLFW.GLFW_KEY_PAGE_DOWN;
            case SDL_SCANCODE_RIGHT -> GLFW.GLFW_KEY_RIGHT;
            case SDL_SCANCODE_LEFT -> GLFW.GLFW_KEY_LEFT;
            case SDL_SCANCODE_DOWN -> GLFW.GLFW_KEY_DOWN;
            case SDL_SCANCODE_UP -> GLFW.GLFW_KEY_UP;
            case SDL_SCANCODE_NUMLOCKCLEAR -> GLFW.GLFW_KEY_NUM_LOCK;
            case SDL_SCANCODE_KP_DIVIDE -> GLFW.GLFW_KEY_KP_DIVIDE;
            case SDL_SCANCODE_KP_MULTIPLY -> GLFW.GLFW_KEY_KP_MULTIPLY;
            case SDL_SCANCODE_KP_MINUS -> GLFW.GLFW_KEY_KP_SUBTRACT;
            case SDL_SCANCODE_KP_PLUS -> GLFW.GLFW_KEY_KP_ADD;
            case SDL_SCANCODE_KP_ENTER -> GLFW.GLFW_KEY_KP_ENTER;
            case SDL_SCANCODE_KP_0 -> GLFW.GLFW_KEY_KP_0;
            case SDL_SCANCODE_KP_PERIOD -> GLFW.GLFW_KEY_KP_DECIMAL;
            case SDL_SCANCODE_LCTRL -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case SDL_SCANCODE_LSHIFT -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case SDL_SCANCODE_LALT -> GLFW.GLFW_KEY_LEFT_ALT;
            case SDL_SCANCODE_LGUI -> GLFW.GLFW_KEY_LEFT_SUPER;
            case SDL_SCANCODE_RCTRL -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case SDL_SCANCODE_RSHIFT -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case SDL_SCANCODE_RALT -> GLFW.GLFW_KEY_RIGHT_ALT;
            case SDL_SCANCODE_RGUI -> GLFW.GLFW_KEY_RIGHT_SUPER;
            default -> 0;
        };
    }

    /** SDL2 scan codes to Windows scan codes; {@code 0} where there is none to give. */
    static int toWindowsScanCode(int sdl) {
        // The Windows letter codes are not a consecutive run, so each letter is looked up in
        // LETTERS by its distance from SDL A, which is 0 to 25.
        if (sdl >= SDL_SCANCODE_A && sdl <= SDL_SCANCODE_Z) {
            return LETTERS[sdl - SDL_SCANCODE_A];
        }
        // Digits are consecutive here too: SDL 30 gives 0x02 and SDL 38 gives 0x0A. Unlike GLFW, 0
        // continues that run at 0x0B.
        if (sdl >= SDL_SCANCODE_1 && sdl <= SDL_SCANCODE_9) {
            return 0x02 + (sdl - SDL_SCANCODE_1);
        }
        if (sdl == SDL_SCANCODE_0) return 0x0B;
        // Only F1 to F10 follow on from 0x3B, with F10 giving 0x3B + 9 = 0x44. F11 and F12 have
        // codes outside that run, 0x57 and 0x58, so the switch lists them.
        if (sdl >= SDL_SCANCODE_F1 && sdl <= SDL_SCANCODE_F10) {
            return 0x3B + (sdl - SDL_SCANCODE_F1);
        }

        // Left and right Control both give 0x1D, and left and right Alt both give 0x38, so this
        // value alone does not tell the sides apart. The GUI keys, every keypad key, Print Screen,
        // Scroll Lock, Pause and Num Lock have no case and return 0.
        return switch (sdl) {
            case SDL_SCANCODE_RETURN -> 0x1C;
            case SDL_SCANCODE_ESCAPE -> 0x01;
            case SDL_SCANCODE_BACKSPACE -> 0x0E;
            case SDL_SCANCODE_TAB -> 0x0F;
            case SDL_SCANCODE_SPACE -> 0x39;
            case SDL_SCANCODE_MINUS -> 0x0C;
            case SDL_SCANCODE_EQUALS -> 0x0D;
            case SDL_SCANCODE_LEFTBRACKET -> 0x1A;
            case SDL_SCANCODE_RIGHTBRACKET -> 0x1B;
            case SDL_SCANCODE_BACKSLASH -> 0x2B;
            case SDL_SCANCODE_SEMICOLON -> 0x27;
            case SDL_SCANCODE_APOSTROPHE -> 0x28;
            case SDL_SCANCODE_GRAVE -> 0x29;
            case SDL_SCANCODE_COMMA -> 0x33;
            case SDL_SCANCODE_PERIOD -> 0x34;
            case SDL_SCANCODE_SLASH -> 0x35;
            case SDL_SCANCODE_CAPSLOCK -> 0x3A;
            case SDL_SCANCODE_F11 -> 0x57;
            case SDL_SCANCODE_F12 -> 0x58;
            case SDL_SCANCODE_INSERT -> 0x52;
            case SDL_SCANCODE_DELETE -> 0x53;
            case SDL_SCANCODE_HOME -> 0x47;
            case SDL_SCANCODE_END -> 0x4F;
            case SDL_SCANCODE_PAGEUP -> 0x49;
            case SDL_SCANCODE_PAGEDOWN -> 0x51;
            case SDL_SCANCODE_RIGHT -> 0x4D;
            case SDL_SCANCODE_LEFT -> 0x4B;
            case SDL_SCANCODE_DOWN -> 0x50;
            case SDL_SCANCODE_UP -> 0x48;
            case SDL_SCANCODE_LCTRL -> 0x1D;
            case SDL_SCANCODE_LSHIFT -> 0x2A;
            case SDL_SCANCODE_LALT -> 0x38;
            case SDL_SCANCODE_RCTRL -> 0x1D;
            case SDL_SCANCODE_RSHIFT -> 0x36;
            case SDL_SCANCODE_RALT -> 0x38;
            default -> 0;
        };
    }

    /**
     * Holds 26 entries, one for each SDL letter from A to Z in order. The range check in
     * toWindowsScanCode keeps the index within 0 to 25.
     */
    private static final int[] LETTERS = {
            0x1E, 0x30, 0x2E, 0x20, 0x12, 0x21, 0x22, 0x23, 0x17, 0x24, 0x25, 0x26, 0x32,
            0x31, 0x18, 0x19, 0x10, 0x13, 0x1F, 0x14, 0x16, 0x2F, 0x11, 0x2D, 0x15, 0x2C,
    };

    /**
     * SDL2 scan code values, named only for the keys these methods map. The range checks above
     * rely on each pair of bounds enclosing a consecutive run, for example A = 4 to Z = 29.
     */
    private static final int SDL_SCANCODE_A = 4;
    private static final int SDL_SCANCODE_Z = 29;
    private static final int SDL_SCANCODE_1 = 30;
    private static final int SDL_SCANCODE_9 = 38;
    private static final int SDL_SCANCODE_0 = 39;
    private static final int SDL_SCANCODE_RETURN = 40;
    private static final int SDL_SCANCODE_ESCAPE = 41;
    private static final int SDL_SCANCODE_BACKSPACE = 42;
    private static final int SDL_SCANCODE_TAB = 43;
    private static final int SDL_SCANCODE_SPACE = 44;
    private static final int SDL_SCANCODE_MINUS = 45;
    private static final int SDL_SCANCODE_EQUALS = 46;
    private static final int SDL_SCANCODE_LEFTBRACKET = 47;
    private static final int SDL_SCANCODE_RIGHTBRACKET = 48;
    private static final int SDL_SCANCODE_BACKSLASH = 49;
    private static final int SDL_SCANCODE_SEMICOLON = 51;
    private static final int SDL_SCANCODE_APOSTROPHE = 52;
    private static final int SDL_SCANCODE_GRAVE = 53;
    private static final int SDL_SCANCODE_COMMA = 54;
    private static final int SDL_SCANCODE_PERIOD = 55;
    private static final int SDL_SCANCODE_SLASH = 56;
    private static final int SDL_SCANCODE_CAPSLOCK = 57;
    private static final int SDL_SCANCODE_F1 = 58;
    private static final int SDL_SCANCODE_F10 = 67;
    private static final int SDL_SCANCODE_F11 = 68;
    private static final int SDL_SCANCODE_F12 = 69;
    private static final int SDL_SCANCODE_PRINTSCREEN = 70;
    private static final int SDL_SCANCODE_SCROLLLOCK = 71;
    private static final int SDL_SCANCODE_PAUSE = 72;
    private static final int SDL_SCANCODE_INSERT = 73;
    private static final int SDL_SCANCODE_HOME = 74;
    private static final int SDL_SCANCODE_PAGEUP = 75;
    private static final int SDL_SCANCODE_DELETE = 76;
    private static final int SDL_SCANCODE_END = 77;
    private static final int SDL_SCANCODE_PAGEDOWN = 78;
    private static final int SDL_SCANCODE_RIGHT = 79;
    private static final int SDL_SCANCODE_LEFT = 80;
    private static final int SDL_SCANCODE_DOWN = 81;
    private static final int SDL_SCANCODE_UP = 82;
    private static final int SDL_SCANCODE_NUMLOCKCLEAR = 83;
    private static final int SDL_SCANCODE_KP_DIVIDE = 84;
    private static final int SDL_SCANCODE_KP_MULTIPLY = 85;
    private static final int SDL_SCANCODE_KP_MINUS = 86;
    private static final int SDL_SCANCODE_KP_PLUS = 87;
    private static final int SDL_SCANCODE_KP_ENTER = 88;
    private static final int SDL_SCANCODE_KP_1 = 89;
    private static final int SDL_SCANCODE_KP_9 = 97;
    private static final int SDL_SCANCODE_KP_0 = 98;
    private static final int SDL_SCANCODE_KP_PERIOD = 99;
    private static final int SDL_SCANCODE_LCTRL = 224;
    private static final int SDL_SCANCODE_LSHIFT = 225;
    private static final int SDL_SCANCODE_LALT = 226;
    private static final int SDL_SCANCODE_LGUI = 227;
    private static final int SDL_SCANCODE_RCTRL = 228;
    private static final int SDL_SCANCODE_RSHIFT = 229;
    private static final int SDL_SCANCODE_RALT = 230;
    private static final int SDL_SCANCODE_RGUI = 231;

    // ---- Modifiers -----------------------------------------------------------------------------

    private static final int SDL_SHIFT = 0x0003;
    /**
     * Each modifier mask spans two bits, while the lock masks are single bits.
     */
    private static final int SDL_CONTROL = 0x00C0;
    private static final int SDL_ALT = 0x0300;
    private static final int SDL_SUPER = 0x0C00;
    private static final int SDL_NUM_LOCK = 0x1000;
    private static final int SDL_CAPS_LOCK = 0x2000;

    /**
     * Each SDL mask is tested with a nonzero check, so either of its bits sets the one GLFW flag.
     * For example, 0x0042 matches bit 0x0002 of the shift mask and bit 0x0040 of the control mask,
     * giving GLFW_MOD_SHIFT | GLFW_MOD_CONTROL. Bits outside the six masks are dropped, and 0 maps
     * to 0.
     */
    static int toGlfwModifiers(int sdl) {
        int glfw = 0;
        if ((sdl & SDL_SHIFT) != 0) glfw |= GLFW.GLFW_MOD_SHIFT;
        if ((sdl & SDL_CONTROL) != 0) glfw |= GLFW.GLFW_MOD_CONTROL;
        if ((sdl & SDL_ALT) != 0) glfw |= GLFW.GLFW_MOD_ALT;
        if ((sdl & SDL_SUPER) != 0) glfw |= GLFW.GLFW_MOD_SUPER;
        if ((sdl & SDL_CAPS_LOCK) != 0) glfw |= GLFW.GLFW_MOD_CAPS_LOCK;
        if ((sdl & SDL_NUM_LOCK) != 0) glfw |= GLFW.GLFW_MOD_NUM_LOCK;
        return glfw;
    }
}
