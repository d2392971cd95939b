package gg.quavitia.graphite.render.direct

import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import java.nio.ByteBuffer
import org.lwjgl.system.MemoryUtil

/**
 * Packs the uniform fields the core shaders read as push constants.
 */
object DirectPushConstants {
    /**
     * Fixed fields total 224 bytes (mat4 64, two vec4 32, four 16-byte float groups 64, texture
     * mat4 64), which leaves 32 bytes for the light directions before a put overflows.
     */
    const val COMMON_BYTES = 256

    /**
     * One zeroed off-heap block is reused, so each call overwrites what the previous caller got
     * back.
     */
    private val common: ByteBuffer = MemoryUtil.memCalloc(COMMON_BYTES)

    /** Refreshed from RenderState; returns the block flipped for reading. */
    fun commonState(): ByteBuffer {
        common.clear()
        copy(RenderState.getMVP().buffer, 64)                 // mat4
        copy(RenderState.getShaderColor().buffer, 16)         // vec4
        copy(RenderState.getShaderFogColor().buffer, 16)      // vec4
        // Model offset xyz plus alphaCutout fill one 16-byte slot; the write order is the layout
        // the shaders read.
        common.putFloat(RenderState.getModelOffset().getFloat(0))
        common.putFloat(RenderState.getModelOffset().getFloat(4))
        common.putFloat(RenderState.getModelOffset().getFloat(8))
        common.putFloat(RenderState.alphaCutout)
        // The fog fields are read from RenderSystem so the
        // fog-disabled state packs as zeros.
        var fogStart = 0.0f; var fogEnd = 0.0f; var fogDensityValue = 0.0f
        if (RenderSystem.isFogEnabled()) {
            fogStart = RenderSystem.getFogStart()
            fogEnd = RenderSystem.getFogEnd()
            fogDensityValue = RenderSystem.getFogDensity()
        }
        // Lighting and lightmap flags, stored as the raw bits of a float.
        val mirrors = (if (RenderState.lightingEnabled) 1 else 0) or
            (if (RenderState.lightmapEnabled) 2 else 0)
        common.putFloat(fogStart)
        common.putFloat(fogEnd)
        // The bits are kept as an int, so both flags give the bit pattern 3, not the float 3.0.
        common.putFloat(java.lang.Float.intBitsToFloat(mirrors))
        common.putFloat(fogDensityValue)
        common.putFloat(RenderState.lightmapCoords.buffer.getFloat(0))
        common.putFloat(RenderState.lightmapCoords.buffer.getFloat(4))
        val screenSize = RenderState.getScreenSize().buffer
        common.putFloat(screenSize.getFloat(0))
        common.putFloat(screenSize.getFloat(4))
        RenderState.putModelSpaceLightDirections(common)
        copy(RenderState.getTextureMatrix().buffer, 64)       // mat4
        copy(RenderState.getOverlayColor().buffer, 16)        // vec4
        // The limit becomes the bytes written, so readers see only the packed range.
        common.flip()
        return common
    }

    private fun copy(source: ByteBuffer, byteCount: Int) {
        common.put(GpuBuffer.view(source, byteCount))
    }
}
