// Stand-in for the game class net.minecraft.class_304 (a key binding) under intermediary names: bound key, pressed state, category.
package net.minecraft;

public class class_304 {
    /** Every binding made, by translation key. */
    public static final java.util.Map<String, class_304> ALL = new java.util.LinkedHashMap<>();
    private final String name;
    private final class_11900 category;
    private class_3675.class_306 field_1655;
    private boolean pressed;

    /** A binding of this translation key to a keyboard key (or, negative, mouse button code + 100). */
    public class_304(String name, int code, class_11900 category) {
        this.name = name;
        this.category = category;
        this.field_1655 = code < -1 ? class_3675.class_307.field_1672.method_1447(code + 100) : class_3675.class_307.field_1668.method_1447(code);
        ALL.put(name, this);
    }

    public String method_1431() { return name; }
    public class_3675.class_306 method_1429() { return field_1655; }
    public void method_1422(class_3675.class_306 key) { field_1655 = key; }
    /** The bound key's translation key. */
    public String method_1428() { return field_1655.method_1441(); }
    public class_11900 method_1423() { return category; }
    public boolean method_1434() { return pressed; }
    /** Presses not yet taken: each press counts once (the game's input handling takes them each tick). */
    private int clicks;
    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** The window's key went down or up: every binding on it follows. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        for (class_304 k : ALL.values()) {
            if (!k.field_1655.equals(key)) continue;
            if (pressed && !k.pressed) k.clicks++;
            k.pressed = pressed;
        }
    }

    /** After a rebind: nothing to re-index in the stand-in. */
    public static void method_1424() {}

    /** Releases every binding. */
    public static void method_1426() {
        for (class_304 k : ALL.values()) k.pressed = false;
    }

    /** A category of bindings. */
    public record class_11900(class_2960 comp_4879) {
        public static final class_11900 field_62556 = new class_11900(class_2960.method_60656("movement"));
    }

}
