// Stand-in for blaze3d's input constants: GLFW key codes, named keys ("key.keyboard.a", "key.mouse.left") and the
// keys held down (a set the start and tests can change; nothing reads a real keyboard).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int REPEAT = 2;
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;
    public static final int MOD_SUPER = 8;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    public static final int KEY_A = 65;
    public static final int KEY_B = 66;
    public static final int KEY_C = 67;
    public static final int KEY_D = 68;
    public static final int KEY_E = 69;
    public static final int KEY_F = 70;
    public static final int KEY_G = 71;
    public static final int KEY_H = 72;
    public static final int KEY_I = 73;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_L = 76;
    public static final int KEY_M = 77;
    public static final int KEY_N = 78;
    public static final int KEY_O = 79;
    public static final int KEY_P = 80;
    public static final int KEY_Q = 81;
    public static final int KEY_R = 82;
    public static final int KEY_S = 83;
    public static final int KEY_T = 84;
    public static final int KEY_U = 85;
    public static final int KEY_V = 86;
    public static final int KEY_W = 87;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final int KEY_Z = 90;
    public static final int KEY_SPACE = 32;
    public static final int KEY_MINUS = 45;
    public static final int KEY_EQUALS = 61;
    public static final int KEY_ADD = 334;
    public static final int KEY_GRAVE = 96;
    public static final int KEY_COMMA = 44;
    public static final int KEY_PERIOD = 46;
    public static final int KEY_SLASH = 47;
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_RBRACKET = 93;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_INSERT = 260;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F1 = 290;
    public static final int KEY_F2 = 291;
    public static final int KEY_F3 = 292;
    public static final int KEY_F4 = 293;
    public static final int KEY_F5 = 294;
    public static final int KEY_F6 = 295;
    public static final int KEY_F7 = 296;
    public static final int KEY_F8 = 297;
    public static final int KEY_F9 = 298;
    public static final int KEY_F10 = 299;
    public static final int KEY_F11 = 300;
    public static final int KEY_F12 = 301;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_LALT = 342;
    public static final int KEY_LGUI = 343;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_RALT = 346;
    public static final int KEY_RGUI = 347;

    /** Key codes held down now. */
    public static final Set<Integer> HELD = new HashSet<>();

    /**
     * Names only the keys listed below, while the game names every GLFW key. A code missing here,
     * such as 280, is named by its number ("key.keyboard.280"), and getKey does not find the
     * game's name for it.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (int c = 'A'; c <= 'Z'; c++) NAMES.put(c, String.valueOf((char) Character.toLowerCase(c)));
        for (int c = '0'; c <= '9'; c++) NAMES.put(c, String.valueOf((char) c));
        for (int f = 1; f <= 12; f++) NAMES.put(289 + f, "f" + f);
        String[] named = {"32 space", "45 minus", "61 equal", "334 keypad.add", "96 grave.accent", "44 comma", "46 period",
            "47 slash", "91 left.bracket", "93 right.bracket", "256 escape", "257 enter", "258 tab", "259 backspace",
            "260 insert", "261 delete", "262 right", "263 left", "264 down", "265 up", "266 page.up", "267 page.down",
            "268 home", "269 end", "335 keypad.enter", "340 left.shift", "341 left.control", "342 left.alt", "343 left.win",
            "344 right.shift", "345 right.control", "346 right.alt", "347 right.win"};
        for (String s : named) NAMES.put(Integer.parseInt(s.substring(0, s.indexOf(' '))), s.substring(s.indexOf(' ') + 1));
    }

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    /**
     * Reads only HELD and ignores the window. The game's version asks GLFW whether the key is
     * pressed in that window.
     */
    public static boolean isKeyDown(Window window, int key) { return HELD.contains(key); }

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    /** The key of a name such as "key.keyboard.a"; UNKNOWN for a name no key has. */
    public static Key getKey(String name) {
        for (Type t : Type.values()) {
            for (Key k : t.keys.values()) if (k.getName().equals(name)) return k;
        }
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            if (("key.keyboard." + e.getValue()).equals(name)) return Type.KEYSYM.getOrCreate(e.getKey());
        }
        if (name.startsWith("key.mouse.")) {
            String b = name.substring(10);
            int n = switch (b) { case "left" -> 0; case "right" -> 1; case "middle" -> 2; default -> b.matches("\\d+") ? Integer.parseInt(b) - 1 : -2; };
            if (n >= 0) return Type.MOUSE.getOrCreate(n);
        }
        // An unknown name gives UNKNOWN here. The game's lookup throws IllegalArgumentException
        // for a name it cannot parse.
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(nameOf(v), this, v));
        }

        private String nameOf(int v) {
            if (v == -1) return "key.keyboard.unknown";
            if (this == MOUSE) return prefix + "." + switch (v) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> String.valueOf(v + 1); };
            if (this == SCANCODE) return prefix + "." + v;
            String n = NAMES.get(v);
            return prefix + "." + (n != null ? n : String.valueOf(v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /** The key's name in the player's language: a translation of its name, else the last part of the name. */
        public Component getDisplayName() {
            // Never asks GLFW for the keyboard layout's key name, as the game's does for keyboard
            // keys. Untranslated, "key.keyboard.a" shows as "A" and "key.keyboard.page.down" as
            // "down".
            String last = name.substring(name.lastIndexOf('.') + 1);
            return Component.translatableWithFallback(name, last.length() == 1 ? last.toUpperCase(java.util.Locale.ROOT) : last);
        }

        @Override
        public String toString() { return name; }
    }
}
