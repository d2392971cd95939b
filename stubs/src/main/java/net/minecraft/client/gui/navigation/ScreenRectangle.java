// Stand-in for the game's screen rectangle: an axis-aligned box in GUI pixels (value type).
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
    public static ScreenRectangle empty() { return new ScreenRectangle(0, 0, 0, 0); }

    public int left() { return x; }

    public int top() { return y; }

    public int right() { return x + width; }

    public int bottom() { return y + height; }

    public boolean isEmpty() { return width <= 0 || height <= 0; }

    public boolean containsPoint(int px, int py) { return px >= x && px < right() && py >= y && py < bottom(); }

    public boolean overlaps(ScreenRectangle o) { return x < o.right() && o.x < right() && y < o.bottom() && o.y < bottom(); }

    public boolean encompasses(ScreenRectangle o) { return o.x >= x && o.y >= y && o.right() <= right() && o.bottom() <= bottom(); }

    /** The common part, or null when the two do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle o) {
        int l = Math.max(x, o.x), t = Math.max(y, o.y), r = Math.min(right(), o.right()), b = Math.min(bottom(), o.bottom());
        return l >= r || t >= b ? null : new ScreenRectangle(l, t, r - l, b - t);
    }

    /** The box around this one's corners moved by the matrix. */
    public ScreenRectangle transformAxisAligned(Matrix3x2fc m) {
        Vector2f a = m.transformPosition(x, y, new Vector2f());
        Vector2f b = m.transformPosition(right(), bottom(), new Vector2f());
        int l = (int) Math.floor(Math.min(a.x, b.x)), t = (int) Math.floor(Math.min(a.y, b.y));
        return new ScreenRectangle(l, t, (int) Math.ceil(Math.max(a.x, b.x)) - l, (int) Math.ceil(Math.max(a.y, b.y)) - t);
    }
}
