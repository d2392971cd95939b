package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge
import gg.quavitia.graphite.pipeline.RenderSystem
import org.joml.Matrix4f

/**
 * Process-global state of the entity instanced path: the texture atlas, the
 * instanced renderer and the per-frame recording gate.
 *
 * Lifecycle:
 *  - RECORD gate: [beginFrame] .. [endFrame].
 *  - DRAW gate: the recorded batch is rendered in [endFrame].
 *
 * [suppressionDepth] excludes draws bracketed by [pushSuppression] and
 * [popSuppression] from recording, so they take the normal path.
 */
object GraphiteEntityState {
    /**
     * atlas is set before renderer in init, so an initialised renderer implies an initialised
     * atlas.
     */
    private lateinit var atlas: EntityTextureAtlas
    private lateinit var renderer: EntityInstancedRenderer

    private var suppressionDepth = 0

    @Volatile private var recording = false

    /**
     * Suppression nests; recording resumes only when every push has been popped.
     */
    @JvmStatic
    fun isRecording(): Boolean = recording && suppressionDepth == 0

    @JvmStatic
    fun pushSuppression() { suppressionDepth++ }
    @JvmStatic
    fun popSuppression() { if (suppressionDepth > 0) suppressionDepth-- }

    @JvmStatic
    @Synchronized
    fun init() {
        // Runs once; later calls, including from every beginFrame, return here.
        if (::renderer.isInitialized) return
        EntityCube.upload()
        atlas = EntityTextureAtlas()
        renderer = EntityInstancedRenderer()
        // A new atlas has no regions, so an old memo would point at nothing.
        memoTextureId = 0
        memoRegion = null
    }

    @JvmStatic
    fun beginFrame() {
        init()
        recording = true
    }

    /** Draw gate: render the recorded batch. */
    @JvmStatic
    fun endFrame() {
        // Records are dropped so they cannot carry into the next frame.
        if (!::renderer.isInitialized) { // not initialised yet
            recording = false
            EntityModelCollector.clear()
            return
        }
        recording = false
        if (EntityModelCollector.recordCount == 0) {
            EntityModelCollector.clear()
            return
        }
        // A copy, so the renderer does not share RenderSystem's matrix.
        val projection = Matrix4f(RenderSystem.projection())
        renderer.render(projection, atlas)
    }

    /** Releases the atlas region held for an invalidated GL texture. */
    @JvmStatic
    fun onTextureInvalidated(glTextureId: Int) {
        // GL id 0 means no texture; negative ids are ignored too.
        if (glTextureId <= 0 || !::atlas.isInitialized) return
        // Cleared before release so a later draw cannot get the freed region from the memo.
        if (glTextureId == memoTextureId) {
            memoTextureId = 0
            memoRegion = null
        }
        atlas.release(glTextureId)
    }

    /**
     * Last-texture memo on top of the atlas map: consecutive draws of the
     * same texture skip the hash-map lookup. Cleared when that texture is
     * invalidated or on destroy.
     */
    private var memoTextureId = 0
    private var memoRegion: TextureRegion? = null

    /** Cached region or upload-on-first-use; null if the texture cannot be placed. */
    @JvmStatic
    fun getOrUploadTexture(glTextureId: Int): TextureRegion? {
        if (glTextureId <= 0 || !::atlas.isInitialized) return null
        if (glTextureId == memoTextureId) return memoRegion
        val region = atlas.getCached(glTextureId)
            ?: GLTextureBridge.getTexture(glTextureId)?.let { atlas.uploadCached(glTextureId, it) }
        // Misses are not memoized; repeated failures go back to the atlas, whose failedKeys keeps
        // them cheap.
        if (region != null) {
            memoTextureId = glTextureId
            memoRegion = region
        }
        return region
    }

    @JvmStatic
    fun destroy() {
        recording = false
        memoTextureId = 0
        memoRegion = null
        if (::renderer.isInitialized) {
            renderer.close()
            atlas.close()
            EntityCube.destroy()
            EntityModelCollector.destroy()
        }
    }
}
