// Stand-in for the game class net.minecraft.class_12179 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12179 {
    public final int stroke, fill;
    public final float width;

    private class_12179(int stroke, int fill, float width) { this.stroke = stroke; this.fill = fill; this.width = width; }

    /** Outline of this colour and width. */
    public static class_12179 method_75536(int argb, float width) { return new class_12179(argb, 0, width); }
    /** Filled with this colour. */
    public static class_12179 method_75539(int argb) { return new class_12179(0, argb, 0); }
}
