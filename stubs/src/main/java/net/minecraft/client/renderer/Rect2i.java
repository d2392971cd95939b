// Stand-in for the game's integer rectangle (value type).
package net.minecraft.client.renderer;

public class Rect2i {
    private int x;
    private int y;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean contains(int px, int py) { return px >= x && px <= x + width && py >= y && py <= y + height; }

    public Rect2i intersect(Rect2i o) {
        int x0 = Math.max(x, o.x), y0 = Math.max(y, o.y), x1 = Math.min(x + width, o.x + o.width), y1 = Math.min(y + height, o.y + o.height);
        x = x0;
        y = y0;
        width = Math.max(0, x1 - x0);
        height = Math.max(0, y1 - y0);
        return this;
    }
}
