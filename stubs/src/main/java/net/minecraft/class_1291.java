// Stand-in for the game class net.minecraft.class_1291 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1291 {
    private final String id;
    private final int color;

    public class_1291(String id, int color) {
        this.id = id; this.color = color;
    }

    public String id() { return id; }
    /** Its name (the translation key, the stand-in has no language files). */
    public class_2561 method_5560() { return class_2561.method_43471("effect.minecraft." + id); }
    /** RGB colour. */
    public int method_5556() { return color; }
}
