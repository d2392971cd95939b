// Stand-in for the game window (Window) under intermediary names: it opens no native window; the handle is 0 unless the
// start (with a display) or a test hands it one.
package net.minecraft;

public class class_1041 {
    /** The GLFW window handle; 0 when no native window exists (tests may set one they opened). */
    public long handle;
    public long method_4490() {
        return handle;
    }

    /** The window's title. */
    public String title = "";

    /** Sets the title (of the native window too, where there is one). */
    public void method_24286(String title) {
        this.title = title;
        if (handle != 0) org.lwjgl.glfw.GLFW.glfwSetWindowTitle(handle, title);
    }

    /** Presents the frame (nothing is drawn here) and takes the window's events (with a native window). */
    public void method_15998(class_10219 capturer) {
        if (handle != 0) org.lwjgl.glfw.GLFW.glfwPollEvents();
    }
    /** Window size in pixels and the GUI scale (state the start and tests may set). */
    public int width = 1920, height = 1080, guiScale = 4;
    public int method_4495() { return guiScale; }
    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    /** GUI width and height: the window size over the GUI scale, rounded up. */
    public int method_4486() { return (width + guiScale - 1) / guiScale; }
    public int method_4502() { return (height + guiScale - 1) / guiScale; }

}
