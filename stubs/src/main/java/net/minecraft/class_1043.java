// Stand-in for the game class net.minecraft.class_1043 (a texture backed by an image) under intermediary names.
package net.minecraft;

public class class_1043 extends class_1044 {
    private final class_1011 image;
    public int uploads;

    public class_1043(String name, int width, int height, boolean clear) { this.image = new class_1011(width, height, clear); }

    public class_1043(java.util.function.Supplier<String> name, class_1011 image) { this.image = image; }

    public class_1011 method_4525() { return image; }

    /** Sends the image to the GPU (counted here). */
    public void method_4524() { uploads++; }
}
