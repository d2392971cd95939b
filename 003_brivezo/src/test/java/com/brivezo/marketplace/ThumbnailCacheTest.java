/*
 * Checks that ThumbnailCache fetches a listing's preview from the test backend in the background,
 * registers it as a texture and records its pixel size.
 */
package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import backend.BackendServer;
import com.brivezo.BuildprintTestAccess;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ThumbnailCacheTest {

    /** BC-J49: a listing's preview is fetched in the background and registered as a texture of its size. */
    @Test
    void BC_J49_previewBecomesATexture() throws Exception {
        BackendServer backend = BuildprintTestAccess.backend();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 image, so the size check can tell width from height.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        String url = backend.base() + "/marketplace/previews/" + backend.marketplace.addPreview(png.toByteArray());

        // The first get finds nothing yet, and the loop below waits for the background fetch.
        assertNull(ThumbnailCache.get(url));
        Identifier id = null;
        // Polls up to 400 times at 10 ms, about 4 seconds, and runs the client's queued tasks each
        // round so work handed to the client thread can finish.
        for (int i = 0; i < 400 && id == null; i++) {
            Thread.sleep(10);
            Minecraft.getInstance().runTasks();
            id = ThumbnailCache.get(url);
        }
        assertNotNull(id);
        // size gives width first, then height.
        assertArrayEquals(new int[] {4, 3}, ThumbnailCache.size(id));
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(id));
    }
}
