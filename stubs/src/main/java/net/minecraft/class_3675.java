// Stand-in for the game class net.minecraft.class_3675 (keyboard and mouse key lookup) under intermediary names: held keys are state the start and tests set.
package net.minecraft;

public class class_3675 {
    /** GLFW key codes held down right now. */
    public static final java.util.Set<Integer> HELD = new java.util.HashSet<>();
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** Whether this GLFW key is held in the window. */
    public static boolean method_15987(class_1041 window, int code) {
        return HELD.contains(code);
    }

    /** The key of a translation key such as "key.keyboard.42" or "key.mouse.0" (the stand-in's own naming). */
    public static class_306 method_15981(String translationKey) {
        String[] p = translationKey.split("\\.");
        if (p.length == 3 && p[0].equals("key")) {
            try {
                int code = Integer.parseInt(p[2]);
                return new class_306(p[1].equals("mouse") ? class_307.field_1672 : class_307.field_1668, code);
            } catch (NumberFormatException ignored) {
                // unknown key below
            }
        }
        return field_16237;
    }

    /** A key: its type and code. */
    public record class_306(class_307 method_1442, int method_1444) {
        public String method_1441() {
            return "key." + (method_1442 == class_307.field_1672 ? "mouse" : "keyboard") + "." + method_1444;
        }
    }

    /** Kinds of key. */
    public enum class_307 {
        field_1668, field_1672;

        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }

}
