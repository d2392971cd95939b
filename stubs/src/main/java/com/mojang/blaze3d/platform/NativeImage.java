// Stand-in for blaze3d's image: ARGB pixels in memory, read from and written to PNG (through the JDK's image IO).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The clear flag is ignored here, since a Java array starts zeroed. The game's image leaves
     * its memory unset unless clear is true.
     */
    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a supported image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new java.io.ByteArrayInputStream(bytes));
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) { return pixels[index(x, y)]; }

    /** Scales the w x h region at (x, y) onto the whole of target (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        for (int ty = 0; ty < target.getHeight(); ty++) {
            for (int tx = 0; tx < target.getWidth(); tx++) {
                target.setPixel(tx, ty, getPixel(x + tx * w / target.getWidth(), y + ty * h / target.getHeight()));
            }
        }
    }

    public void setPixel(int x, int y, int argb) { pixels[index(x, y)] = argb; }

    public void writeToFile(Path path) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(img, "png", path.toFile())) throw new IOException("no PNG writer");
    }

    @Override
    public void close() { pixels = null; }
}
