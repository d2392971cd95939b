// Stand-in for the native image (NativeImage) under intermediary names: only its pixel format enum is used.
package net.minecraft;

public class class_1011 implements AutoCloseable {
    /** The native pixel pointer (0: no native memory here). */
    private long field_4988;

    /** Pixel formats; field_4997 is RGBA, 4 bytes per pixel. */
    public enum class_1012 {
        field_4997(4);

        private final int channels;

        class_1012(int channels) {
            this.channels = channels;
        }

        public int method_4335() {
            return channels;
        }
    }
    private int width, height;
    private int[] argb = new int[0];

    /** A blank image (transparent black). */
    public class_1011(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.argb = new int[width * height];
    }

    private class_1011() {}

    /** Reads a PNG (or any image ImageIO knows). */
    public static class_1011 method_4309(java.io.InputStream in) throws java.io.IOException {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(in);
        if (img == null) throw new java.io.IOException("Could not load image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.argb, 0, out.width);
        return out;
    }

    public static class_1011 method_49277(byte[] bytes) throws java.io.IOException {
        return method_4309(new java.io.ByteArrayInputStream(bytes));
    }

    public int method_4307() { return width; }
    public int method_4323() { return height; }
    public int method_61940(int x, int y) { return argb[y * width + x]; }
    public void method_61941(int x, int y, int color) { argb[y * width + x] = color; }
    /** Sets a pixel given in ABGR order. */
    public void method_4305(int x, int y, int abgr) {
        argb[y * width + x] = (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF;
    }

    /** Writes the image as PNG. */
    public void method_4314(java.nio.file.Path path) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, argb, 0, width);
        javax.imageio.ImageIO.write(img, "png", path.toFile());
    }

    /** Scales the area (x, y, w, h) of this image onto the whole target image. */
    public void method_4300(int x, int y, int w, int h, class_1011 target) {
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++)
                target.argb[ty * target.width + tx] = argb[(y + ty * h / target.height) * width + x + tx * w / target.width];
    }

    public void close() {}
}
