package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.render.textures.GraphiteImage
import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap
import java.nio.ByteBuffer
import java.util.ArrayList
import kotlin.collections.ArrayDeque
import org.lwjgl.system.MemoryUtil
import org.lwjgl.vulkan.VK10.VK_FORMAT_R8G8B8A8_UNORM
import org.slf4j.LoggerFactory

/**
 * Packs entity textures into shelves within the layers of one shared sampled
 * array image.
 *
 * Regions are keyed by GL texture id. If the atlas is full, the texture is
 * rendered non-instanced.
 */
class EntityTextureAtlas(
    val layerSize: Int = DEFAULT_LAYER_SIZE,
    private val maxLayers: Int = DEFAULT_MAX_LAYERS,
) : AutoCloseable {

    /** RGBA8 array image holding every layer of the atlas. */
    val image: GraphiteImage = GraphiteImage.builder(layerSize, layerSize)
        .setName("entity_instancing_atlas")
        .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
        .setLayers(maxLayers)
        .setLinearFiltering(false)
        .setClamp(true)
        .createVulkanImage()

    /**
     * One row of a layer: fixed height from its first region, filled left to right from cursorX.
     */
    private data class Shelf(val y: Int, val height: Int, var cursorX: Int)

    private val cache = Int2ReferenceOpenHashMap<TextureRegion>()
    private val failedKeys = IntOpenHashSet() // keys that did not fit; retried once a region is freed

    /**
     * Index is the array layer; layers are opened lazily, at most maxLayers.
     */
    private val shelves = ArrayList<MutableList<Shelf>>(maxLayers)
    /** Freed regions, keyed by exact size, reused by later textures of that size. */
    private val freeRegions = Long2ReferenceOpenHashMap<ArrayDeque<TextureRegion>>()

    /**
     * A freed region stays in its shelf and is only reused by a texture of the same width and
     * height.
     */
    fun release(key: Int) {
        failedKeys.remove(key)
        val freed = cache.remove(key) ?: return
        // Recycle the region at its exact size.
        freeRegions.getOrPut(sizeKey(freed.width, freed.height)) { ArrayDeque() } += freed
        // Every rejected key retries on its next use, even if the freed size cannot hold it.
        failedKeys.clear() // freed room reopens the full-pack negative cache
    }

    /** Cache lookup only. Returns null on miss. */
    fun getCached(key: Int): TextureRegion? = cache[key]

    /** Cached or upload-on-first-use. Returns null if there is no image, it is oversized or not RGBA8, or the atlas is full. */
    fun uploadCached(key: Int, texture: GLTextureBridge): TextureRegion? {
        cache[key]?.let { return it }
        if (key in failedKeys) return null
        val img = texture.graphiteImage ?: return null
        // Zero-sized and larger-than-512 images are rejected whatever layerSize is.
        if (img.width !in 1..MAX_REGION_SIZE || img.height !in 1..MAX_REGION_SIZE) return null
        // Only matters when layerSize is below MAX_REGION_SIZE, e.g. 256.
        if (img.width > layerSize || img.height > layerSize) return null // oversized: never shelf-packed
        if (img.format != VK_FORMAT_R8G8B8A8_UNORM) return null
        // RGBA8 is 4 bytes per texel; at most 512 x 512 x 4 = 1 MiB.
        val pixels = MemoryUtil.memAlloc(img.width * img.height * 4)
        try {
            // A failed copy is not added to failedKeys, so it is retried on the next call.
            if (!texture.copyBaseLevelPixels(pixels)) return null
            val region = upload(img.width, img.height, pixels)
            if (region == null) {
                failedKeys += key // not retried until a region is freed
                LOG.warn(
                    "Entity texture atlas is full; {}x{} (texture {}) renders non-instanced.",
                    img.width, img.height, key,
                )
                return null
            }
            cache[key] = region
            return region
        } finally {
            // Runs on every return, so the upload must have read the pixels before it.
            MemoryUtil.memFree(pixels)
        }
    }

    /**
     * Allocates a region and uploads the pixels into it immediately.
     */
    private fun upload(width: Int, height: Int, pixels: ByteBuffer): TextureRegion? {
        val region = allocateRegion(width, height) ?: return null
        image.uploadSubTextureImmediate(
            region.layer, 0,
            width, height,
            region.x, region.y,
            0, 0, 0,
            pixels,
        )
        return region
    }

    private fun allocateRegion(width: Int, height: Int): TextureRegion? {
        // Exact-size reuse comes first, newest freed region first.
        freeRegions[sizeKey(width, height)]?.removeLastOrNull()?.let { return it }
        for (layerIndex in shelves.indices) {
            tryAllocateInLayer(layerIndex, width, height)?.let { return it }
        }
        // A new layer opens only after every existing layer has refused the size.
        if (shelves.size >= maxLayers) return null
        val layerIndex = shelves.size
        shelves += ArrayList()
        return tryAllocateInLayer(layerIndex, width, height)
    }

    private fun tryAllocateInLayer(layerIndex: Int, width: Int, height: Int): TextureRegion? {
        val layerShelves = shelves[layerIndex]

        // First shelf that is tall enough and still has room in width.
        for (shelf in layerShelves) {
            // First fit: a short texture may sit in a taller shelf, leaving unused height.
            if (height <= shelf.height && shelf.cursorX + width <= layerSize) {
                val region =
                    TextureRegion(layerIndex, shelf.cursorX, shelf.y, width, height, layerSize)
                shelf.cursorX += width
                return region
            }
        }

        // Open a new shelf at the next free row.
        val nextY = layerShelves.lastOrNull()?.let { it.y + it.height } ?: 0
        if (nextY + height > layerSize) return null
        // The cursor starts past the region just placed at x 0.
        layerShelves += Shelf(nextY, height, width)
        return TextureRegion(layerIndex, 0, nextY, width, height, layerSize)
    }

    override fun close() = image.close()

    companion object {
        private val LOG = LoggerFactory.getLogger(EntityTextureAtlas::class.java)

        const val DEFAULT_LAYER_SIZE: Int = 1024
        const val DEFAULT_MAX_LAYERS: Int = 16
        const val MAX_REGION_SIZE: Int = DEFAULT_LAYER_SIZE / 2

        // Width in the high 32 bits, height in the low; both are positive, so 64x32 and 32x64 get
        // different keys.
        private fun sizeKey(width: Int, height: Int): Long =
            (width.toLong() shl 32) or height.toLong()
    }
}
