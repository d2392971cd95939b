// Stand-in for the game window: a fixed 960x540 frame at GUI scale 2; nothing is shown.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 960;
    private int height = 540;
    private int guiScale = 2;

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Always 0 here. The game's window gives its GLFW window handle.
     */
    public long handle() { return 0L; }
}
