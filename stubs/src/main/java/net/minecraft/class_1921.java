// Stand-in for the game class net.minecraft.class_1921 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1921 {
    private String name = "layer";
    /** A named render layer drawing with this setup. */
    static class_1921 method_75940(String name, class_12247 state) {
        class_1921 layer = new class_1921();
        layer.name = name;
        return layer;
    }
    @Override public String toString() { return name; }
    public int method_22722() { return 0; }
}
