// Stand-in for the game's screenshot grabber: reads the target back as an image (the stand-in renders nothing, so it is blank).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Consumer;

public class Screenshot {
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> then) {
        then.accept(new NativeImage(Math.max(1, target.width), Math.max(1, target.height), true));
    }
}
