/*
 * Holds the global render and uniform state that callers set through GL-style methods and the
 * pipeline reads back when drawing. Fixed-function settings such as depth test, culling, color
 * mask, topology and blending are plain fields or are forwarded to PipelineState. Shader uniforms
 * live in WrappedBuffer blocks of native floats, written through MemoryUtil pointers. Each uniform
 * setter skips writes that would not change the stored value, and every real change bumps
 * uniformStateVersion and sets bits in uniformDirtyMask, which a consumer clears with
 * clearUniformDirtyMask. Clears and depth bias go straight to FrameManager, and clear may start a
 * frame through Renderer first.
 */
package gg.quavitia.graphite.pipeline

import gg.quavitia.graphite.GraphiteInterop
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.render.Renderer
import gg.quavitia.graphite.utils.ColorUtil
import gg.quavitia.graphite.utils.WrappedBuffer
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import net.minecraft.client.Minecraft
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.system.MemoryUtil

/*
Global pipeline and uniform state for render pipelines
 */
object RenderState {
    /**
     * Starting value of clearDepthValue until clearDepth replaces it.
     */
    private const val DEFAULT_DEPTH_VALUE: Float = 1.0f

    /**
     * Scratch objects reused by calculateMVP and putModelSpaceLightDirections so no matrix or
     * vector is allocated per call; their contents are overwritten on each use, so those calls
     * must not overlap.
     */
    private val tmpMV: Matrix4f = Matrix4f()
    private val tmpP: Matrix4f = Matrix4f()
    private val tmpLightMV: Matrix4f = Matrix4f()
    private val tmpLight0: Vector3f = Vector3f()
    private val tmpLight1: Vector3f = Vector3f()
    private var window: Long = 0

    @JvmField
    var depthTest: Boolean = true
    @JvmField
    var depthMask: Boolean = true
    @JvmField
    var depthFun: Int = 515 // GL_LEQUAL
    @JvmField
    var topology: Int = 3 // triangles
    @JvmField
    var polygonMode: Int = 0 // fill
    @JvmField
    var canSetLineWidth: Boolean = false

    /**
     * Packed by PipelineState.ColorMask from four per-channel flags; it starts with all four
     * channels enabled.
     */
    @JvmField
    var colorMask: Int = PipelineState.ColorMask.getColorMask(true, true, true, true)
    @JvmField
    var cull: Boolean = false
    @JvmField
    var logicOp: Boolean = false
    @JvmField
    var logicOpFun: Int = 0

    @JvmField
    var clearDepthValue: Float = DEFAULT_DEPTH_VALUE

    /**
     * Four native floats in r, g, b, a order, read by clear at indices 0 to 3; memCallocFloat
     * zero-fills them, so every component is 0 until setClearColor runs.
     */
    @JvmField
    var clearColor: FloatBuffer = MemoryUtil.memCallocFloat(4)

    /**
     * Each uniform block is a native buffer sized in bytes, sixteen floats for a mat4 and three
     * for a vec3; setters write through its raw pointer at byte offsets 0, 4, 8 and 12.
     */
    @JvmField
    var modelViewMatrix: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 16) // mat4: MV
    @JvmField
    var projectionMatrix: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 16) // mat4: P
    @JvmField
    var TextureMatrix: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 16) // mat4: T
    /**
     * Holds projection times model-view and is rebuilt only by calculateMVP, so changing either
     * input alone leaves it stale.
     */
    @JvmField
    var MVP: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 16) // mat4: MVP
    @JvmField
    var modelOffset: WrappedBuffer =  WrappedBuffer(Float.SIZE_BYTES * 3) // vec3: MO
    @JvmField
    var lightDirection0: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 3) // vec3: L0
    @JvmField
    var lightDirection1: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 3) // vec3: L1
    @JvmField
    var lightmapCoords: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 2) // vec2: LC
    @JvmField
    var shaderColor: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 4) // vec4: C
    @JvmField
    var shaderFogColor: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 4) // vec4: FC
    @JvmField
    var overlayColor: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 4) // vec4: OC
    @JvmField
    var screenSize: WrappedBuffer = WrappedBuffer(Float.SIZE_BYTES * 2) // vec2: SS
    /**
     * Public scalar uniforms; change them through their setters, because writing a field directly
     * skips the version bump and the dirty mask.
     */
    @JvmField
    var alphaCutout: Float = 0.0f
    @JvmField
    var lightingEnabled: Boolean = false
    @JvmField
    var lightmapEnabled: Boolean = false
    /**
     * Starts at 1 and goes up by one on every real uniform change, and it is never reset; a
     * consumer can compare it with a value it saved earlier to tell whether anything changed since
     * then.
     */
    @JvmStatic
    var uniformStateVersion: Long = 1L
        private set

    /**
     * Polygon offset values are kept while the offset is disabled, so enablePolygonOffset can push
     * them later.
     */
    private var depthBiasEnabled: Boolean = false
    private var depthBiasConstant: Float = 0.0f
    private var depthBiasSlope: Float = 0.0f
    /**
     * Starting at -1 makes the first getScreenSize call see a change and write the buffer.
     */
    private var cachedWidth = -1
    private var cachedHeight = -1

    /**
     * Heap copy of the fog color that setShaderFogColor uses for its equality test; it is kept in
     * step with shaderFogColor.
     */
    @JvmStatic
    var fogColor: FloatArray = FloatArray(4)
        private set
    /**
     * Bits for uniformDirtyMask: model offset and shader color each have their own bit, and every
     * other change sets all bits through -1.
     */
    const val UNIFORM_DIRTY_MODEL_OFFSET: Int = 1 shl 0
    const val UNIFORM_DIRTY_SHADER_COLOR: Int = 1 shl 1
    const val UNIFORM_DIRTY_ALL: Int = -1
    @JvmStatic
    var uniformDirtyMask: Int = UNIFORM_DIRTY_ALL
        private set

    /**
     * Puts the uniforms into a known starting state after interop setup: white shader color, zero
     * overlay and model offset, and identity for every matrix. MVP is set to identity directly,
     * which equals projection times model-view when both are identity.
     */
    @JvmStatic
    fun initRenderer() {
        GraphiteInterop.initialize()
        canSetLineWidth = false
        RenderState.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f)
        RenderState.setOverlayColor(0.0f, 0.0f, 0.0f, 0.0f)
        RenderState.setModelOffset(0.0f, 0.0f, 0.0f)

        val identity: Matrix4f = Matrix4f().identity()
        RenderState.modelViewMatrix.id()
        RenderState.projectionMatrix.id()
        RenderState.MVP.id()
        RenderState.setTextureMatrix(identity)
    }

    /**
     * Reads the two Minecraft values the code takes as width and height, and rewrites the buffer
     * and marks all uniforms dirty only when either differs from the cache. For example, a resize
     * from 1920x1080 to 1280x720 stores 1280 and 720 and bumps the version once, while a repeat
     * call returns the buffer untouched.
     */
    @JvmStatic
    fun getScreenSize(): WrappedBuffer {
        val mc: Minecraft = Minecraft.m_20213497()

        val width = mc.f_31800787
        val height = mc.f_74192110

        if (width != cachedWidth || height != cachedHeight) {
            cachedWidth = width
            cachedHeight = height
            screenSize.putFloat(0, width.toFloat())
            screenSize.putFloat(4, height.toFloat())
            markUniformsDirty()
        }
        return screenSize
    }

    /**
     * Resets the cache so the next read counts as a change, which forces a rewrite and a dirty
     * mark even when the size is the same.
     */
    @JvmStatic
    fun updateScreenSize() {
        cachedWidth = -1
        cachedHeight = -1
        getScreenSize()
    }

    @JvmStatic
    fun setWindow(value: Long) {
        window = value
    }

    @JvmStatic
    fun getModelOffset(): ByteBuffer {
        return modelOffset.getBuffer()
    }

    /**
     * Upper bound on 2D image size, as reported in the Vulkan physical device properties.
     */
    @JvmStatic
    fun maxSupportedTextureSize(): Int {
        return GraphiteVK.physicalDevice.properties.maxImageDimension2D
    }

    /**
     * Both input buffers must be written before calculateMVP reads them, so this order is
     * required.
     */
    @JvmStatic
    fun applyMVP(modelView: Matrix4f, projection: Matrix4f) {
        RenderState.applyModelViewMatrix(modelView)
        RenderState.applyProjectionMatrix(projection)
        RenderState.calculateMVP()
    }

    @JvmStatic
    fun applyModelViewMatrix(matrix: Matrix4f) {
        // JOML writes the sixteen floats column-major from index 0 without moving the buffer
        // position; calculateMVP and loadMatrix read them back in that same order.
        matrix.get(0, RenderState.modelViewMatrix.getBuffer())
        markUniformsDirty()
    }

    @JvmStatic
    fun applyProjectionMatrix(matrix: Matrix4f) {
        matrix.get(0, RenderState.projectionMatrix.getBuffer())
        markUniformsDirty()
    }

    /**
     * Reloads both matrices from native memory into scratch objects, then stores P times MV into
     * the MVP buffer. tmpP.mul(tmpMV) multiplies on the right, so a vertex is transformed by
     * model-view first and projection second. tmpP is overwritten with the product, which does no
     * harm because it is reloaded on the next call.
     */
    @JvmStatic
    fun calculateMVP() {
        // copy mv -> p.mul()
        val mvPtr = RenderState.modelViewMatrix.getPtr()
        val pPtr = RenderState.projectionMatrix.getPtr()
        RenderState.tmpMV.set(
            MemoryUtil.memGetFloat(mvPtr), MemoryUtil.memGetFloat(mvPtr + 4), MemoryUtil.memGetFloat(mvPtr + 8),
            MemoryUtil.memGetFloat(mvPtr + 12),
            MemoryUtil.memGetFloat(mvPtr + 16), MemoryUtil.memGetFloat(mvPtr + 20), MemoryUtil.memGetFloat(mvPtr + 24),
            MemoryUtil.memGetFloat(mvPtr + 28),
            MemoryUtil.memGetFloat(mvPtr + 32), MemoryUtil.memGetFloat(mvPtr + 36), MemoryUtil.memGetFloat(mvPtr + 40),
            MemoryUtil.memGetFloat(mvPtr + 44),
            MemoryUtil.memGetFloat(mvPtr + 48), MemoryUtil.memGetFloat(mvPtr + 52), MemoryUtil.memGetFloat(mvPtr + 56),
            MemoryUtil.memGetFloat(mvPtr + 60)
        )
        RenderState.tmpP.set(
            MemoryUtil.memGetFloat(pPtr), MemoryUtil.memGetFloat(pPtr + 4), MemoryUtil.memGetFloat(pPtr + 8),
            MemoryUtil.memGetFloat(pPtr + 12),
            MemoryUtil.memGetFloat(pPtr + 16), MemoryUtil.memGetFloat(pPtr + 20), MemoryUtil.memGetFloat(pPtr + 24),
            MemoryUtil.memGetFloat(pPtr + 28),
            MemoryUtil.memGetFloat(pPtr + 32), MemoryUtil.memGetFloat(pPtr + 36), MemoryUtil.memGetFloat(pPtr + 40),
            MemoryUtil.memGetFloat(pPtr + 44),
            MemoryUtil.memGetFloat(pPtr + 48), MemoryUtil.memGetFloat(pPtr + 52), MemoryUtil.memGetFloat(pPtr + 56),
            MemoryUtil.memGetFloat(pPtr + 60)
        )
        RenderState.tmpP.mul(RenderState.tmpMV).get(0, RenderState.MVP.getBuffer())
        markUniformsDirty()
    }

    /**
     * Writes both light directions into target with relative puts, each as three floats padded
     * with a zero fourth, so target's position advances 32 bytes. When lighting is enabled, the
     * stored directions go through the inverse model-view, which ignores translation, and are then
     * normalized. When lighting is disabled, the raw stored values are copied unnormalized.
     */
    @JvmStatic
    fun putModelSpaceLightDirections(target: ByteBuffer) {
        RenderState.tmpLight0.set(
            MemoryUtil.memGetFloat(RenderState.lightDirection0.getPtr()),
            MemoryUtil.memGetFloat(RenderState.lightDirection0.getPtr() + 4),
            MemoryUtil.memGetFloat(RenderState.lightDirection0.getPtr() + 8)
        )
        RenderState.tmpLight1.set(
            MemoryUtil.memGetFloat(RenderState.lightDirection1.getPtr()),
            MemoryUtil.memGetFloat(RenderState.lightDirection1.getPtr() + 4),
            MemoryUtil.memGetFloat(RenderState.lightDirection1.getPtr() + 8)
        )

        if (RenderState.lightingEnabled) {
            // loadMatrix fills tmpLightMV from the model-view buffer, and invert then replaces it
            // in place.
            RenderState.loadMatrix(RenderState.modelViewMatrix.getPtr(), RenderState.tmpLightMV)
                .invert()
            RenderState.tmpLightMV.transformDirection(RenderState.tmpLight0)
            RenderState.tmpLightMV.transformDirection(RenderState.tmpLight1)
            normalizeLightDirection(RenderState.tmpLight0)
            normalizeLightDirection(RenderState.tmpLight1)
        }

        target.putFloat(RenderState.tmpLight0.x)
        target.putFloat(RenderState.tmpLight0.y)
        target.putFloat(RenderState.tmpLight0.z)
        target.putFloat(0.0f)
        target.putFloat(RenderState.tmpLight1.x)
        target.putFloat(RenderState.tmpLight1.y)
        target.putFloat(RenderState.tmpLight1.z)
        target.putFloat(0.0f)
    }

    // Falls back to straight up for degenerate or non-finite directions
    @JvmStatic
    private fun normalizeLightDirection(direction: Vector3f) {
        val squaredLength = direction.lengthSquared()
        // Lengths at or below 1e-6 count as degenerate. For example, (3, 0, 4) has squared length
        // 25 and is scaled by 0.2 to (0.6, 0, 0.8), while a zero vector or any NaN or infinite
        // component fails the test and becomes (0, 1, 0).
        if (squaredLength > 1.0e-12f && java.lang.Float.isFinite(squaredLength)) {
            direction.mul(1.0f / Math.sqrt(squaredLength.toDouble()).toFloat())
        } else {
            direction.set(0.0f, 1.0f, 0.0f)
        }
    }

    /**
     * Reads sixteen floats at ptr in the column-major order that Matrix4f.get wrote, stores them
     * into dest and returns dest for chaining; ptr must cover at least 64 bytes.
     */
    @JvmStatic
    private fun loadMatrix(ptr: Long, dest: Matrix4f): Matrix4f {
        return dest.set(
            MemoryUtil.memGetFloat(ptr),
            MemoryUtil.memGetFloat(ptr + 4),
            MemoryUtil.memGetFloat(ptr + 8),
            MemoryUtil.memGetFloat(ptr + 12),
            MemoryUtil.memGetFloat(ptr + 16),
            MemoryUtil.memGetFloat(ptr + 20),
            MemoryUtil.memGetFloat(ptr + 24),
            MemoryUtil.memGetFloat(ptr + 28),
            MemoryUtil.memGetFloat(ptr + 32),
            MemoryUtil.memGetFloat(ptr + 36),
            MemoryUtil.memGetFloat(ptr + 40),
            MemoryUtil.memGetFloat(ptr + 44),
            MemoryUtil.memGetFloat(ptr + 48),
            MemoryUtil.memGetFloat(ptr + 52),
            MemoryUtil.memGetFloat(ptr + 56),
            MemoryUtil.memGetFloat(ptr + 60)
        )
    }

    @JvmStatic
    fun setTextureMatrix(matrix: Matrix4f) {
        matrix.get(0, RenderState.TextureMatrix.getBuffer())
        markUniformsDirty()
    }

    /**
     * Getters return the live buffer itself, so writes through it bypass the version and the dirty
     * mask.
     */
    @JvmStatic
    fun getTextureMatrix(): WrappedBuffer {
        return TextureMatrix
    }

    @JvmStatic
    fun getModelViewMatrix(): WrappedBuffer {
        return modelViewMatrix
    }

    @JvmStatic
    fun getProjectionMatrix(): WrappedBuffer {
        return projectionMatrix
    }

    @JvmStatic
    fun getMVP(): WrappedBuffer {
        return MVP
    }

    /**
     * The comparison uses IEEE equality, so 0.0 and -0.0 count as the same and a NaN component
     * always rewrites. A change sets only the model-offset bit, so a cleared mask of 0 becomes 1.
     */
    @JvmStatic
    fun setModelOffset(x: Float, y: Float, z: Float) {
        val ptr = RenderState.modelOffset.getPtr()
        if (MemoryUtil.memGetFloat(ptr) == x && MemoryUtil.memGetFloat(ptr + 4) == y && MemoryUtil.memGetFloat(
                ptr + 8
            ) == z
        ) {
            return
        }
        MemoryUtil.memPutFloat(ptr, x)
        MemoryUtil.memPutFloat(ptr + 4, y)
        MemoryUtil.memPutFloat(ptr + 8, z)
        markUniformRangeDirty(UNIFORM_DIRTY_MODEL_OFFSET)
    }

    /**
     * Same skip test as setModelOffset, but a change marks every uniform dirty because no separate
     * bit exists for these coordinates.
     */
    @JvmStatic
    fun setLightmapCoords(s: Float, t: Float) {
        val ptr = RenderState.lightmapCoords.getPtr()
        if (MemoryUtil.memGetFloat(ptr) == s && MemoryUtil.memGetFloat(ptr + 4) == t) {
            return
        }
        MemoryUtil.memPutFloat(ptr, s)
        MemoryUtil.memPutFloat(ptr + 4, t)
        markUniformsDirty()
    }

    /**
     * Only the shader-color bit is added on change; after clearUniformDirtyMask, calling
     * setModelOffset and then setShaderColor leaves the mask at 3.
     */
    @JvmStatic
    fun setShaderColor(r: Float, g: Float, b: Float, a: Float) {
        if (RenderState.bufferEquals4(RenderState.shaderColor.getPtr(), r, g, b, a)) {
            return
        }
        ColorUtil.rgba(RenderState.shaderColor, r, g, b, a)
        markUniformRangeDirty(UNIFORM_DIRTY_SHADER_COLOR)
    }

    @JvmStatic
    fun setShaderFogColor(r: Float, g: Float, b: Float, a: Float) {
        // The equality test reads the heap fogColor copy rather than the native buffer, so both
        // must be updated together below.
        if (RenderState.fogColor[0] == r && RenderState.fogColor[1] == g && RenderState.fogColor[2] == b && RenderState.fogColor[3] == a) {
            return
        }
        RenderState.fogColor[0] = r
        RenderState.fogColor[1] = g
        RenderState.fogColor[2] = b
        RenderState.fogColor[3] = a
        ColorUtil.rgba(RenderState.shaderFogColor, r, g, b, a)
        markUniformsDirty()
    }

    @JvmStatic
    fun getShaderColor(): WrappedBuffer {
        return shaderColor
    }

    @JvmStatic
    fun getShaderFogColor(): WrappedBuffer {
        return shaderFogColor
    }

    @JvmStatic
    fun setOverlayColor(r: Float, g: Float, b: Float, a: Float) {
        if (RenderState.bufferEquals4(RenderState.overlayColor.getPtr(), r, g, b, a)) {
            return
        }
        ColorUtil.rgba(RenderState.overlayColor, r, g, b, a)
        markUniformsDirty()
    }

    /**
     * Exact float comparison of four consecutive floats at ptr, used to skip redundant color
     * writes.
     */
    @JvmStatic
    private fun bufferEquals4(ptr: Long, x: Float, y: Float, z: Float, w: Float): Boolean {
        return MemoryUtil.memGetFloat(ptr) == x
                && MemoryUtil.memGetFloat(ptr + 4) == y
                && MemoryUtil.memGetFloat(ptr + 8) == z
                && MemoryUtil.memGetFloat(ptr + 12) == w
    }

    @JvmStatic
    fun setAlphaCutout(value: Float) {
        if (RenderState.alphaCutout != value) {
            RenderState.alphaCutout = value
            markUniformsDirty()
        }
    }

    @JvmStatic
    fun setLightingEnabled(value: Boolean) {
        if (RenderState.lightingEnabled != value) {
            RenderState.lightingEnabled = value
            markUniformsDirty()
        }
    }

    @JvmStatic
    fun setLightmapEnabled(value: Boolean) {
        if (RenderState.lightmapEnabled != value) {
            RenderState.lightmapEnabled = value
            markUniformsDirty()
        }
    }

    /**
     * Setting the mask to -1 marks every bit dirty, including bits not yet defined; later
     * markUniformRangeDirty calls leave it at -1 until clearUniformDirtyMask runs.
     */
    @JvmStatic
    fun markUniformsDirty() {
        RenderState.uniformStateVersion++
        RenderState.uniformDirtyMask = UNIFORM_DIRTY_ALL
    }

    @JvmStatic
    private fun markUniformRangeDirty(bit: Int) {
        // ORs the bit in without clearing others, so pending bits accumulate until
        // clearUniformDirtyMask.
        RenderState.uniformStateVersion++
        RenderState.uniformDirtyMask = RenderState.uniformDirtyMask or bit
    }

    @JvmStatic
    fun clearUniformDirtyMask() {
        // Resets only the mask; the version keeps counting, so checks based on the version still
        // see earlier changes.
        RenderState.uniformDirtyMask = 0
    }

    @JvmStatic
    fun getOverlayColor(): WrappedBuffer {
        return overlayColor
    }

    // Sets the color used by clear()
    @JvmStatic
    fun setClearColor(r: Float, g: Float, b: Float, a: Float) {
        // The clear color is not a uniform, so neither the version nor the mask changes here.
        ColorUtil.rgba(RenderState.clearColor, r, g, b, a)
    }

    @JvmStatic
    fun clear(mask: Int) {
        // Bits other than these two are ignored; for example, mask 0x4100 clears color and depth,
        // while 0x100 clears depth only.
        val hasColor = (mask and 0x4000) != 0 // GL_COLOR_BUFFER_BIT
        val hasDepth = (mask and 0x100) != 0 // GL_DEPTH_BUFFER_BIT

        // Begins a frame when none is recording; if one still is not recording afterwards, the
        // clear is dropped without error.
        if (!Renderer.isRecording()) {
            Renderer.beginFrame()
        }
        if (!Renderer.isRecording()) {
            return
        }

        FrameManager.clearAttachments(
            hasColor,
            RenderState.clearColor.get(0),
            RenderState.clearColor.get(1),
            RenderState.clearColor.get(2),
            RenderState.clearColor.get(3),
            hasDepth,
            RenderState.clearDepthValue)
    }

    @JvmStatic
    fun clearDepth(depth: Double) {
        // Narrowed to Float and only stored; the next clear uses it.
        RenderState.clearDepthValue = depth.toFloat()
    }

    @JvmStatic
    fun disableDepthTest() {
        RenderState.depthTest = false
    }

    @JvmStatic
    @JvmName("depthMask")
    fun depthMask(value: Boolean) {
        RenderState.depthMask = value
    }

    @JvmStatic
    fun setTopologyFromGl(mode: Int) {
        // Line modes collapse to 1, and triangle, strip, fan and quad modes all collapse to 3; any
        // other mode, including 0, throws instead of keeping the previous topology.
        RenderState.topology = when (mode) {
            // GL_LINES, GL_LINE_LOOP, GL_LINE_STRIP
            1, 2, 3 -> 1
            // GL_TRIANGLES, GL_TRIANGLE_STRIP, GL_TRIANGLE_FAN, GL_QUADS
            4, 5, 6, 7 -> 3
            else -> throw RuntimeException(String.format("Unknown GL primitive topology: %s", mode))
        }
    }

    @JvmStatic
    fun setPolygonModeFromGl(mode: Int) {
        // Unknown values throw rather than leave the previous mode in place.
        RenderState.polygonMode = when (mode) {
            6912 -> 2 // GL_POINT
            6913 -> 1 // GL_LINE
            6914 -> 0 // GL_FILL
            else -> throw RuntimeException(String.format("Unknown GL polygon mode: %s", mode))
        }
    }

    @JvmStatic
    fun setLineWidth(width: Float) {
        // The width is dropped silently while canSetLineWidth is false, which is the value
        // initRenderer sets.
        if (RenderState.canSetLineWidth) {
            FrameManager.setLineWidth(width)
        }
    }


    @JvmStatic
    @JvmName("colorMask")
    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        RenderState.colorMask = PipelineState.ColorMask.getColorMask(red, green, blue, alpha)
    }

    @JvmStatic
    fun getColorMask(): Int {
        return colorMask
    }

    @JvmStatic
    fun enableDepthTest() {
        RenderState.depthTest = true
    }

    @JvmStatic
    fun enableCull() {
        RenderState.cull = true
    }

    @JvmStatic
    fun disableCull() {
        RenderState.cull = false
    }

    /**
     * Stored as given with no mapping or check, unlike topology and polygon mode.
     */
    @JvmStatic
    fun depthFunc(value: Int) {
        RenderState.depthFun = value
    }

    @JvmStatic
    fun enableBlend() {
        // Blend state lives in PipelineState.blendInfo rather than in this object.
        PipelineState.blendInfo.enabled = true
    }

    @JvmStatic
    fun disableBlend() {
        PipelineState.blendInfo.enabled = false
    }

    @JvmStatic
    fun blendFunc(srcFactor: Int, dstFactor: Int) {
        PipelineState.blendInfo.setBlendFunction(srcFactor, dstFactor)
    }

    @JvmStatic
    fun blendFuncSeparate(srcFactorRGB: Int, dstFactorRGB: Int, srcFactorAlpha: Int, dstFactorAlpha: Int) {
        PipelineState.blendInfo.setBlendFuncSeparate(srcFactorRGB, dstFactorRGB, srcFactorAlpha, dstFactorAlpha)
    }

    @JvmStatic
    fun blendOp(op: Int) {
        PipelineState.blendInfo.setBlendOp(op)
    }

    @JvmStatic
    fun enableColorLogicOp() {
        RenderState.logicOp = true
    }

    @JvmStatic
    fun disableColorLogicOp() {
        RenderState.logicOp = false
    }

    @JvmStatic
    @JvmName("logicOp")
    fun logicOp(glLogicOp: Int) {
        RenderState.logicOpFun = glLogicOp
    }

    @JvmStatic
    fun polygonOffset(slope: Float, biasConstant: Float) {
        // The stored bias is pushed when it changes, but only while polygon offset is enabled.
        if (RenderState.depthBiasConstant != biasConstant || RenderState.depthBiasSlope != slope) {
            RenderState.depthBiasConstant = biasConstant
            RenderState.depthBiasSlope = slope
            if (RenderState.depthBiasEnabled) {
                FrameManager.setDepthBias(RenderState.depthBiasConstant, RenderState.depthBiasSlope)
            }
        }
    }

    @JvmStatic
    fun enablePolygonOffset() {
        // Pushes the stored values before raising the flag; a second enable does nothing.
        if (!RenderState.depthBiasEnabled) {
            FrameManager.setDepthBias(RenderState.depthBiasConstant, RenderState.depthBiasSlope)
            RenderState.depthBiasEnabled = true
        }
    }

    @JvmStatic
    fun disablePolygonOffset() {
        if (RenderState.depthBiasEnabled) {
            // Sends zero bias but keeps the stored constant and slope, so a later enable restores
            // them.
            FrameManager.setDepthBias(0.0f, 0.0f)
            RenderState.depthBiasEnabled = false
        }
    }

    @JvmStatic
    fun reapplyPolygonOffset() {
        // Re-sends the stored bias only while polygon offset is enabled; while it is disabled
        // nothing is sent.
        if (RenderState.depthBiasEnabled) {
            FrameManager.setDepthBias(RenderState.depthBiasConstant, RenderState.depthBiasSlope)
        }
    }
}
