package land.webgui.browser;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.Frame;

/**
 * Shows a {@link Frame} through an ordinary Minecraft texture, uploading only the damaged
 * region of each new revision.
 */
public final class BrowserTexture extends class_1044 {

    /**
     * Gives each texture its own label and identifier: the first is "browser/1", the next
     * "browser/2".
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();
    // Copy-destination (1) | texture-binding (4): the texture is written to and sampled.
    private static final int USAGE = 5;

    private final class_2960 id;
    private final String label;

    private ByteBuffer scratch;
    private int width;
    private int height;

    /** Revision of the last frame uploaded; {@code -1} when none has been. */
    private long uploaded = -1L;

    public BrowserTexture() {
        int serial = COUNTER.incrementAndGet();
        this.label = "webgui/browser/" + serial;
        this.id = class_2960.method_60655("webgui", "browser/" + serial);
    }

    /**
     * Brings the texture up to date with {@code frame}. Render thread.
     *
     * @return the identifier to blit with, or {@code null} if there is nothing to show yet
     */
    public class_2960 upload(Frame frame) {
        if (frame == null || frame.isEmpty()) return null;

        // A resize sets uploaded back to -1, so the damage below is then asked for since -1.
        if (width != frame.width() || height != frame.height()) {
            resize(frame.width(), frame.height());
        }

        // Nothing repainted: the last upload is still the picture.
        long revision = frame.revision();
        if (revision == uploaded) return id;

        // Only the region changed since the last upload is copied. A revision with no damage is
        // recorded without any GPU work.
        Damage damage = frame.damageSince(uploaded);
        if (damage.isEmpty()) {
            uploaded = revision;
            return id;
        }

        // Four bytes per pixel: a 300 by 200 region needs 240,000 bytes.
        int needed = damage.width() * damage.height() * 4;
        // The buffer only grows. A smaller region reuses it, with the limit set to the bytes it
        // needs.
        if (scratch == null || scratch.capacity() < needed) {
            scratch = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder());
        }
        scratch.clear().limit(needed);
        frame.copyTo(scratch, damage);
        // The buffer is now readable from 0 up to where copyTo left its position.
        scratch.flip();

        // Frames arrive as BGRA; the texture is RGBA8, so swap in place before the upload.
        swapChannels(scratch, damage.width() * damage.height());

        // The region is written at the damage rectangle's x and y, so the rest of the texture
        // keeps earlier frames.
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                field_56974,
                scratch,
                class_1011.class_1012.field_4997,
                0,
                0,
                damage.x(),
                damage.y(),
                damage.width(),
                damage.height()
        );
        // Recorded only after the write. If the write throws, the next call asks for this damage
        // again.
        uploaded = revision;
        return id;
    }

    /** Whether {@link #upload} has put a painted frame into this texture yet. */
    public boolean isReady() {
        return uploaded >= 0L;
    }

    public class_2960 id() {
        return id;
    }

    private void resize(int newWidth, int newHeight) {
        // Drop the old GPU texture, allocate one at the new size and register this instance again.
        releaseGpu();

        width = newWidth;
        height = newHeight;
        // The old staging buffer and revision belong to the old size. isReady stays false until a
        // frame lands at the new size.
        scratch = null;
        uploaded = -1L;

        GpuDevice device = RenderSystem.getDevice();
        this.field_56974 = device.createTexture(
                label, USAGE, TextureFormat.RGBA8, width, height, 1, 1);
        this.field_60597 = device.createTextureView(field_56974);

        // Registered again under the same identifier, so callers keep blitting the id they already
        // hold.
        class_310.method_1551().method_1531().method_4616(id, this);
    }

    /** BGRA → RGBA, 4 bytes at a time, in place. */
    private static void swapChannels(ByteBuffer pixels, int count) {
        // The duplicate leaves the caller's position and limit untouched.
        IntBuffer view = pixels.duplicate()
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();
        // Never runs past the ints the buffer holds, whatever count says.
        int total = Math.min(count, view.remaining());
        for (int i = 0; i < total; i++) {
            int bgra = view.get(i);
            // Bytes 0 and 2 trade places and bytes 1 and 3 stay: 0x11223344 becomes 0x11443322.
            int rgba = (bgra & 0xFF00FF00) | ((bgra >>> 16) & 0xFF) | ((bgra & 0xFF) << 16);
            view.put(i, rgba);
        }
    }

    /**
     * Removes the texture's registration from the texture manager, if it was ever allocated.
     * Render thread.
     */
    void unregister() {
        if (field_56974 == null && width == 0) return;
        class_310.method_1551().method_1531().method_4615(id);
    }

    @Override
    public void close() {
        releaseGpu();

        // Nothing will upload into this texture again, so the staging buffer and size go too.
        scratch = null;
        // After close, isReady reports false.
        uploaded = -1L;
        width = 0;
        height = 0;
    }

    private void releaseGpu() {
        super.close();
    }
}
