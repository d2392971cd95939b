package net.caffeinemc.mods.sodium.mixin.smoothgl;

import java.nio.ByteBuffer;

import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferArena;
import net.caffeinemc.mods.sodium.client.gl.arena.PendingUpload;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.smoothgl.cache.L3Cache;
import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into GlBufferArena that passes upload data through the L3 cache
 * and records L3 active skips.
 */
@Mixin(GlBufferArena.class)
public class GlBufferArenaMixin {

    /**
     * Before an upload, let the L3 cache observe the data and, on a hit,
     * record an active skip when that is enabled.
     */
    @Inject(method = "tryUpload(Lnet/caffeinemc/mods/sodium/client/gl/device/CommandList;Lnet/caffeinemc/mods/sodium/client/gl/arena/PendingUpload;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void smoothgl$tryUploadWithL3Cache(CommandList commandList, PendingUpload upload,
                                                CallbackInfoReturnable<Boolean> cir) {
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        if (!config.l3CacheEnabled) return;

        ByteBuffer data = upload.getDataBuffer().getDirectBuffer();

        // Check if L3 sees this data
        if (L3Cache.observe(data)) {
            // L3 hit
            GlBufferArena arena = (GlBufferArena)(Object)this;
            int stride = (arena.getBufferObject() != null) ? 20 : 20;
            int elementCount = data.remaining() / stride;

            if (config.l3CacheActiveSkipEnabled) {
                // Record an active skip for the size of this upload
                L3Cache.recordActiveSkip(data.remaining());
            }
        }
    }
}
