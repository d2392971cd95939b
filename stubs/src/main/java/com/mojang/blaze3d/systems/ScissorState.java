// Stand-in for blaze3d's scissor rectangle of a draw.
package com.mojang.blaze3d.systems;

/**
 * Stores a scissor rectangle; disabling clears only the flag.
 */
public class ScissorState {
    private boolean enabled;
    private int x, y, width, height;

    public void enable(int x, int y, int width, int height) {
        this.enabled = true;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void disable() { enabled = false; }

    public boolean enabled() { return enabled; }

    public int x() { return x; }

    public int y() { return y; }

    public int width() { return width; }

    public int height() { return height; }
}
