// Stand-in for the game class net.minecraft.class_8030 (a screen rectangle) under intermediary names.
package net.minecraft;

public record class_8030(int x, int y, int width, int height) {
    /** The overlap with the other rectangle, or null when they do not meet. */
    public class_8030 intersection(class_8030 o) {
        int x0 = Math.max(x, o.x), y0 = Math.max(y, o.y);
        int x1 = Math.min(x + width, o.x + o.width), y1 = Math.min(y + height, o.y + o.height);
        return x1 <= x0 || y1 <= y0 ? null : new class_8030(x0, y0, x1 - x0, y1 - y0);
    }
}
