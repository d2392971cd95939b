// Stand-in for the game's texture made from an image in memory: keeps the image and its label.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label.get();
        this.pixels = image;
    }

    public String label() { return label; }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
