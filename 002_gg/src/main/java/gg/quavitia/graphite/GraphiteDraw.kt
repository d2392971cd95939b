/*
 * Turns GL-style draw calls (a primitive mode, raw vertex bytes and a shader key) into Vulkan
 * commands on the current frame's command buffer. Vertex bytes are appended to an arena chosen by
 * the frame's image index. Strip, loop, fan and quad modes are drawn through shared index buffers
 * that are built once and grown on demand. Consecutive quad draws with unchanged state are held as
 * a pending batch and recorded as one indexed draw when something flushes it. setPipeline binds
 * the pipeline, the texture descriptor sets and the push constants, and skips each step when its
 * cache shows nothing changed; those caches are keyed on the rendering generation, the pipeline
 * identity and RenderState.uniformStateVersion. beginFrame must run before a frame's draws, and
 * invalidatePipelineBinding must run whenever bound state is changed outside this object, or those
 * caches will skip binds that are needed.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.buffers.GpuBufferArena
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.RuntimeGraphicsPipeline
import gg.quavitia.graphite.pipeline.RuntimeSamplerBinding
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.qol.device
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.vertex.GraphiteVertexFormat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.minecraft.unmapped.C_26773790
import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.core.VulkanResultException
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorPoolSize
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.descriptor.ImageDescriptorInfo
import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.BufferUsage

import org.lwjgl.system.MemoryUtil

/**
 * Only the descriptor-set and index-buffer caches are concurrent maps; every other field is a
 * plain var with no synchronization.
 */
object GraphiteDraw {

    /**
     * Starting capacity in bytes of each per-image vertex arena that ensureImmediateVertexBuffers
     * creates.
     */
    private const val INITIAL_VERTEX_BYTES = 4000000L

    // GL primitive modes accepted by draw().
    private const val GL_POINTS = 0
    private const val GL_LINES = 1
    private const val GL_LINE_LOOP = 2
    private const val GL_LINE_STRIP = 3
    private const val GL_TRIANGLES = 4
    private const val GL_TRIANGLE_STRIP = 5
    private const val GL_TRIANGLE_FAN = 6
    /**
     * GL_QUADS is the only mode draw() can merge, and only when the vertex count is a multiple of
     * 4; indexCountFor raises an error for any mode value outside 0..7.
     */
    private const val GL_QUADS = 7

    // Push-constant block layout (byte offset, size):
    //   mat4 mvp              0    64
    //   vec4 shader_color    64    16
    //   vec4 fog_color       80    16
    //   vec3 model_offset    96    12
    //   float alpha_cutout  108     4
    //   float fog_start     112     4
    //   float fog_end       116     4
    //   uint flags          120     4
    //   float fog_density   124     4
    //   vec2 lightmap       128     8
    //   vec2 screen_size    136     8
    //   light directions    144     (written by RenderState.putModelSpaceLightDirections)
    //   mat4 texture_matrix, then vec4 overlay_color, follow the light directions
    private const val PUSH_CONSTANT_BYTES = 256
    private const val PC_SHADER_COLOR_OFFSET = 64
    private const val PC_SHADER_COLOR_SIZE = 16
    private const val PC_MODEL_OFFSET_OFFSET = 96
    private const val PC_MODEL_OFFSET_SIZE = 12
    /**
     * CPU copy of the push-constant block. fillPushConstants rewrites it with relative puts and
     * then flips it, while the partial patches in setPipeline use absolute puts, so they leave its
     * position and limit alone.
     */
    private val pushConstants = MemoryUtil.memCalloc(PUSH_CONSTANT_BYTES)
    /**
     * The duplicate shares memory with pushConstants but has its own position and limit, so each
     * upload can select a byte window without disturbing the main buffer.
     */
    private val pushConstantsUploadView = pushConstants.duplicate().order(ByteOrder.nativeOrder())

    /**
     * Each pool created by createDescriptorPool holds up to 1024 sets and 8192 combined image
     * sampler descriptors in total.
     */
    private const val DESCRIPTOR_SETS_PER_POOL = 1024
    private const val COMBINED_IMAGE_SAMPLERS_PER_POOL = 8192
    /**
     * When false, every quad draw is recorded immediately through recordGeometry.
     */
    private const val MERGE_QUAD_DRAWS = true

    /**
     * One arena per frame image index, added lazily; beginFrame resets only the arena of the
     * current index, so each other image's arena keeps its bytes until its own turn comes.
     */
    private val immediateVertices = mutableListOf<GpuBufferArena>()
    /**
     * Pools are only ever appended; resetDescriptorCaches resets them in place and reuses them.
     */
    private val descriptorPools = mutableListOf<DescriptorPool>()
    /**
     * The first pool that allocateDescriptorSets still tries; earlier pools are skipped until
     * resetDescriptorCaches rewinds this to 0.
     */
    private var activeDescriptorPoolIndex = 0
    /**
     * Allocated and written descriptor sets, one list per pipeline plus per-binding image and
     * sampler; entries stay until resetDescriptorCaches clears the map.
     */
    private val descriptorSets = ConcurrentHashMap<DescriptorCacheKey, List<DescriptorSet>>()
    /**
     * Index buffers keyed by mode and index width; any draw whose vertex count fits the cached
     * buffer reuses it.
     */
    private val indexBuffers = ConcurrentHashMap<ModeIndexKey, CachedIndexBuffer>()

    /**
     * [RenderState.uniformStateVersion] that [pushConstants] was last built against.
     */
    private var lastUniformStateVersion: Long = Long.MIN_VALUE

    /**
     * The last pipeline we called cmd.bindGraphicsPipeline for in the current rendering generation.
     */
    private var boundPipeline: RuntimeGraphicsPipeline? = null

    /**
     * The last descriptor key we bound descriptor sets for.
     */
    private var boundDescriptorKey: DescriptorCacheKey? = null
    /**
     * FrameManager.currentRenderingGeneration that the bound and pushed caches belong to; when it
     * differs, setPipeline clears them all.
     */
    private var boundRenderingGeneration: Long = Long.MIN_VALUE
    /**
     * Snapshot of the textures behind the last bound descriptor sets; textureDescriptorBinding and
     * descriptorStateMatches check it before building a cache key.
     */
    private var boundSamplerState: BoundSamplerState? = null
    /**
     * Together with pushedPipeline this names the last push-constant upload, and both must match
     * for setPipeline to skip uploading. lastUniformStateVersion instead tracks the CPU-side
     * block, which all pipelines share.
     */
    private var pushedUniformStateVersion: Long = Long.MIN_VALUE
    private var pushedPipeline: RuntimeGraphicsPipeline? = null

    /** Vertex buffer of the open quad batch that later quad draws may still merge into. */
    private var pendingBuffer: GpuBuffer? = null
    /**
     * Byte offset of the batch's first vertex inside pendingBuffer; flushPendingDraw binds the
     * vertex buffer here, so the shared indices count from the batch start.
     */
    private var pendingOffset = 0L
    /**
     * The byte just past the batch; the next allocation must start exactly here to merge.
     */
    private var pendingEndOffset = 0L
    /**
     * Vertices in the batch so far, always a multiple of 4.
     */
    private var pendingVertexCount = 0
    private var pendingPipeline: RuntimeGraphicsPipeline? = null
    /**
     * Rendering generation in which the batch was opened; a different generation blocks merging.
     */
    private var pendingGeneration: Long = Long.MIN_VALUE

    /**
     * Run before any draw of a frame.
     */
    fun beginFrame() {
        // The pending batch is cleared before invalidatePipelineBinding runs its flush, so a batch
        // left over from the previous frame is dropped rather than recorded into this one.
        pendingBuffer = null
        pendingPipeline = null
        pendingVertexCount = 0
        currentImmediateVertices().reset()
        // Reports the total allocated bytes across all arenas, not only the one that was just
        // reset.
        gg.quavitia.graphite.utils.FrameProfiler.gauge(
            "gpu.immediate-vertex",
            immediateVertices.sumOf(GpuBufferArena::allocatedBytes)
        )
        // Bindings recorded into the previous frame's command buffer don't carry over, so the
        // caches are cleared.
        invalidatePipelineBinding()
        gg.quavitia.graphite.render.world.EntityBrightnessCache.clear()
    }

    /**
     * Records the pending quad batch, then forgets every cached pipeline, descriptor and push-constant binding so the
     * next draw binds its state again.
     */
    fun invalidatePipelineBinding() {
        flushPendingDraw()
        // The next setPipeline will treat the uniform state as changed and will patch or rebuild
        // the CPU block according to RenderState.uniformDirtyMask.
        lastUniformStateVersion = Long.MIN_VALUE
        boundPipeline = null
        boundDescriptorKey = null
        boundRenderingGeneration = Long.MIN_VALUE
        boundSamplerState = null
        pushedUniformStateVersion = Long.MIN_VALUE
        pushedPipeline = null
    }

    /**
     * Frees every descriptor set while keeping the pools for reuse.
     */
    fun resetDescriptorCaches() {
        // Waits for the device first so that no submitted command buffer still refers to sets in
        // the pools being reset.
        device.waitIdle()
        // Cached sets came from the pools reset on the next line, so the map must be emptied as
        // well.
        descriptorSets.clear()
        descriptorPools.forEach { it.reset() }
        activeDescriptorPoolIndex = 0
        // boundDescriptorKey could otherwise match a new key and skip binding sets that were
        // freed.
        invalidatePipelineBinding()
    }

    /**
     * Records the currently pending quad batch into the current command buffer. A no-op when nothing is pending or
     * when the frame is not recording.
     */
    @JvmStatic
    fun flushPendingDraw() {
        val buffer = pendingBuffer ?: return
        val offset = pendingOffset
        val vertexCount = pendingVertexCount
        // The pending fields are cleared before the recording check, so a batch found while the
        // frame is not recording is discarded rather than kept.
        pendingBuffer = null
        pendingPipeline = null
        pendingVertexCount = 0
        if (!FrameManager.isRecording) return

        // The pipeline, descriptors and push constants are still the ones in place when the batch
        // opened, because tryMerge extends a batch only while they are unchanged and every path
        // that binds new state flushes first.
        cmd.bindVertexBuffer(0, buffer.handle, offset)
        val indices = indicesFor(GL_QUADS, vertexCount) ?: return
        cmd.bindIndexBuffer(indices.buffer.handle, 0, indices.indexType)
        // For GL_QUADS indexCountFor always gives a number; for example, a batch of 8 vertices
        // draws 12 indices.
        cmd.drawIndexed(indexCountFor(GL_QUADS, vertexCount) ?: 0)
        gg.quavitia.graphite.utils.FrameProfiler.count("draws.recorded")
    }

    @JvmStatic
    fun draw(vertexData: ByteBuffer, mode: Int, vertexFormat: C_26773790, vertexCount: Int, shaderKey: String) {
        // Draws while the frame is not recording, and empty draws, are ignored before anything is
        // appended.
        if (!FrameManager.isRecording || vertexCount <= 0) return
        gg.quavitia.graphite.utils.FrameProfiler.count("draws")
        RenderState.setTopologyFromGl(mode)
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, vertexFormat)

        // The byte count is the format's m_87337626() times vertexCount; that many bytes are
        // copied from vertexData into the current arena.
        val vertexBytes = vertexFormat.m_87337626() * vertexCount
        // The append happens before the merge attempt, because tryMerge compares the new
        // allocation's buffer and offset with the end of the pending batch.
        val allocation = currentImmediateVertices().append(vertexData, vertexBytes)

        // Merge consecutive contiguous quad draws of one pipeline into a single
        // indexed draw. Guarded so any state change between the draws flushes
        // the open batch instead.
        val quadMergeable = MERGE_QUAD_DRAWS && mode == GL_QUADS && vertexCount % 4 == 0
        if (quadMergeable && tryMerge(pipeline, allocation, vertexCount, vertexBytes)) return

        // Flushing comes before setPipeline because the pending batch has to be recorded while its
        // own pipeline, descriptors and push constants are still bound.
        flushPendingDraw()
        setPipeline(pipeline)

        // The new batch records nothing yet; it opens after setPipeline, so the state it was
        // checked against is the state now bound.
        if (quadMergeable) {
            pendingBuffer = allocation.buffer
            pendingOffset = allocation.offset
            pendingEndOffset = allocation.offset + vertexBytes
            pendingVertexCount = vertexCount
            pendingPipeline = pipeline
            pendingGeneration = FrameManager.currentRenderingGeneration
        } else {
            // Every non-merged draw is recorded immediately with the state that was just bound.
            recordGeometry(allocation.buffer, allocation.offset, mode, vertexCount)
        }
    }

    /**
     * Appends this draw to the pending batch only if the pipeline, rendering generation, pushed uniforms and
     * bound descriptors are all unchanged since the batch was opened.
     */
    private fun tryMerge(
        pipeline: RuntimeGraphicsPipeline,
        allocation: GpuBufferArena.Allocation,
        vertexCount: Int,
        vertexBytes: Int
    ): Boolean {
        // Runs the cheap identity and offset checks first, then the per-texture descriptor check
        // last.
        val pending = pendingBuffer ?: return false
        if (pendingPipeline !== pipeline) return false
        // Only vertices placed directly after the pending batch in the same buffer can be appended.
        if (allocation.buffer !== pending || allocation.offset != pendingEndOffset) return false
        // A new rendering generation needs its state bound again.
        if (FrameManager.currentRenderingGeneration != pendingGeneration) return false
        // A rebind of another pipeline without a flush would show up here as a different
        // boundPipeline.
        if (boundPipeline !== pipeline) return false
        // Catches RenderState uniform changes made since the batch opened: a new
        // uniformStateVersion would need a new upload, so the batch is closed instead.
        if (pushedPipeline !== pipeline || pushedUniformStateVersion != RenderState.uniformStateVersion) return false
        if (!descriptorStateMatches(pipeline)) return false

        // Example: a batch of 8 vertices with a 32-byte stride at offset 1024 ends at 1280; a
        // 4-vertex draw placed at 1280 makes the count 12 and moves the end to 1408.
        pendingVertexCount += vertexCount
        pendingEndOffset += vertexBytes
        gg.quavitia.graphite.utils.FrameProfiler.count("draws.merged")
        return true
    }

    /**
     * A pipeline without samplers always matches. Otherwise there must be a snapshot for this same
     * pipeline, and every texture unit must still resolve to the image and sampler it recorded; a
     * missing snapshot means no match.
     */
    private fun descriptorStateMatches(pipeline: RuntimeGraphicsPipeline): Boolean {
        val samplerBindings = pipeline.samplerBindings
        if (samplerBindings.isEmpty()) return true
        val state = boundSamplerState ?: return false
        return state.pipeline === pipeline && state.matchesCurrentBindings(samplerBindings)
    }

    /**
     * Draws from a buffer owned by the caller, starting at byte 0. Such a draw is never merged,
     * and the pending batch is flushed first so that draws are recorded in call order.
     */
    fun drawBuffer(vertexBuffer: GpuBuffer, mode: Int, vertexCount: Int, pipeline: RuntimeGraphicsPipeline) {
        if (!FrameManager.isRecording || vertexCount <= 0) return
        flushPendingDraw()
        RenderState.setTopologyFromGl(mode)
        drawUploaded(vertexBuffer, 0L, mode, vertexCount, pipeline)
    }

    /**
     * Draws a three-vertex triangle with no vertex buffer bound, using the shader's pipeline with the empty
     * vertex format.
     */
    fun drawFullscreenTriangle(shaderKey: String) {
        if (!FrameManager.isRecording) return
        flushPendingDraw()
        RenderState.setTopologyFromGl(GL_TRIANGLES)
        // The pipeline comes from the same cache as ordinary draws, keyed by shader and
        // GraphiteVertexFormat.NONE.
        val pipeline = GraphiteRenderer.getOrCreatePipeline(shaderKey, GraphiteVertexFormat.NONE)
        setPipeline(pipeline)
        cmd.draw(3)
    }

    private fun drawUploaded(vertexBuffer: GpuBuffer, vertexOffset: Long, mode: Int, vertexCount: Int, pipeline: RuntimeGraphicsPipeline) {
        setPipeline(pipeline)
        recordGeometry(vertexBuffer, vertexOffset, mode, vertexCount)
    }

    /**
     * List modes (points, lines, triangles) get no index buffer and are drawn directly. Other
     * modes use the shared index buffer from byte 0, with the vertex buffer offset making each
     * index relative to this draw's first vertex; for example, a 5-vertex fan draws 9 indices.
     */
    private fun recordGeometry(vertexBuffer: GpuBuffer, vertexOffset: Long, mode: Int, vertexCount: Int) {
        cmd.bindVertexBuffer(0, vertexBuffer.handle, vertexOffset)

        val indices = indicesFor(mode, vertexCount)
        if (indices == null) {
            cmd.draw(vertexCount)
            return
        }

        cmd.bindIndexBuffer(indices.buffer.handle, 0, indices.indexType)
        // The fallback to 0 never applies here, since indicesFor returns null whenever
        // indexCountFor does.
        cmd.drawIndexed(indexCountFor(mode, vertexCount) ?: 0)
    }

    private fun setPipeline(pipeline: RuntimeGraphicsPipeline) {
        // Textures are resolved, and moved to their read-only layout, before the rendering scope
        // is opened below.
        val descriptorBinding = textureDescriptorBinding(pipeline)

        // Open the rendering scope before any state is recorded into it.
        FrameManager.ensureRendering()
        val renderingGeneration = FrameManager.currentRenderingGeneration

        // The "already bound" caches are only valid within one rendering
        // generation; reset them when it changes.
        if (boundRenderingGeneration != renderingGeneration) {
            boundRenderingGeneration = renderingGeneration
            boundPipeline = null
            boundDescriptorKey = null
            boundSamplerState = null
            pushedPipeline = null
            pushedUniformStateVersion = Long.MIN_VALUE
        }

        // Viewport and scissor are applied on every call, even when nothing else is rebound.
        FrameManager.applyViewportAndScissor()

        // Bind the pipeline object only when it changes within this rendering generation.
        if (boundPipeline !== pipeline) {
            cmd.bindGraphicsPipeline(pipeline.pipeline)
            FrameManager.applyPipelineDynamicStateDefaults()
            RenderState.reapplyPolygonOffset()
            boundPipeline = pipeline
            // Descriptor sets are NOT compatible across pipelines with different
            // layouts, so a pipeline change forces a re-bind of the descriptor set.
            boundDescriptorKey = null
            boundSamplerState = null
        }

        // Keys are data classes and compare by value (pipeline plus each image and sampler), so
        // when textureDescriptorBinding returned the previous snapshot its key equals
        // boundDescriptorKey and no bind is recorded.
        if (descriptorBinding != null && descriptorBinding.key != boundDescriptorKey) {
            bindDescriptorSets(pipeline, descriptorBinding.sets)
            boundDescriptorKey = descriptorBinding.key
            boundSamplerState = descriptorBinding.state
        }

        // Only the pipeline's first push-constant range is used; pipelines with none stop here and
        // leave pushedPipeline unchanged.
        val pushRange = pipeline.layout.config.pushConstantRanges.firstOrNull() ?: return
        val uniformStateVersion = RenderState.uniformStateVersion
        // This pipeline already received this exact uniform version, so nothing needs pushing.
        if (pushedPipeline === pipeline && pushedUniformStateVersion == uniformStateVersion) return

        // Rebuild the whole block unless only shader_color and/or model_offset changed since the last build; in
        // that case patch just those slices.
        val lastVersion = lastUniformStateVersion
        // Example: if only the shader color changed, the mask is 0x2 and partialOnly is true. If
        // any bit outside 0x3 is also set, the whole block is rebuilt. If the version changed but
        // the mask is 0, partialOnly is false and the block is rebuilt as well.
        val dirty = if (lastVersion == uniformStateVersion) 0 else RenderState.uniformDirtyMask
        // PARTIAL_DIRTY_BITS.inv() selects every bit except bits 0 and 1.
        val partialOnly = dirty != 0 && (dirty and PARTIAL_DIRTY_BITS.inv()) == 0
        // The CPU block is shared by all pipelines, so it is updated once per uniform version even
        // if several pipelines push it later.
        if (lastVersion != uniformStateVersion) {
            if (partialOnly) {
                if ((dirty and 0x2) != 0) {
                    val src = RenderState.shaderColor.buffer
                    // Absolute puts write into the block without moving its position or limit from
                    // the last flip.
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET, src.getFloat(0))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 4, src.getFloat(4))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 8, src.getFloat(8))
                    pushConstants.putFloat(PC_SHADER_COLOR_OFFSET + 12, src.getFloat(12))
                }
                if ((dirty and 0x1) != 0) {
                    val src = RenderState.modelOffset
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET, src.getFloat(0))
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET + 4, src.getFloat(4))
                    pushConstants.putFloat(PC_MODEL_OFFSET_OFFSET + 8, src.getFloat(8))
                }
            } else {
                fillPushConstants()
            }
            lastUniformStateVersion = uniformStateVersion
            // The mask is cleared once the block is current, so the next version change reports
            // only newer changes.
            RenderState.clearUniformDirtyMask()
        }

        // The range is clamped to the 256-byte block; for example, offset 0 with size 272 uploads
        // 256 bytes.
        val offset = pushRange.offset.coerceAtLeast(0)
        val size = pushRange.size.coerceAtMost(PUSH_CONSTANT_BYTES - offset)

        var span = false
        // A span upload is used only when this pipeline already holds the rest of the block; a
        // different pipeline needs its whole range.
        if (partialOnly && pushedPipeline === pipeline && size > 0) {
            // Upload one span from the first to the last patched slice when the
            // pipeline's range covers it.
            val spanStart = if ((dirty and 0x2) != 0) PC_SHADER_COLOR_OFFSET else PC_MODEL_OFFSET_OFFSET
            val spanEnd = if ((dirty and 0x1) != 0) PC_MODEL_OFFSET_OFFSET + PC_MODEL_OFFSET_SIZE else PC_SHADER_COLOR_OFFSET + PC_SHADER_COLOR_SIZE
            if (offset <= spanStart && offset + size >= spanEnd) {
                val view = pushConstantsUploadView
                // clear() comes first so that position() is not rejected by a smaller limit left
                // over from the previous upload.
                view.clear()
                view.position(spanStart)
                view.limit(spanEnd)
                cmd.pushConstants(pipeline.layout, pushRange.stageFlags, spanStart, view)
                span = true
            }
        }
        // Uploads the whole clamped range, as is required after a rebuild or when the pipeline
        // differs.
        if (!span && size > 0) {
            val view = pushConstantsUploadView
            view.clear()
            view.position(offset)
            view.limit(offset + size)
            cmd.pushConstants(pipeline.layout, pushRange.stageFlags, offset, view)
        }
        // Both markers are updated even when size is 0, so the next call with the same version
        // returns early.
        pushedPipeline = pipeline
        pushedUniformStateVersion = uniformStateVersion
    }

    /**
     * Write the entire push-constant block.
     * See the offset table next to [PUSH_CONSTANT_BYTES].
     */
    private fun fillPushConstants() {
        // The relative puts must follow the offset table exactly, because each field lands
        // wherever the previous one left the position.
        pushConstants.clear()

        // 0..63: mvp
        copy(RenderState.MVP.buffer, 16 * Float.SIZE_BYTES)
        // 64..79: shader_color
        copy(RenderState.shaderColor.buffer, 4 * Float.SIZE_BYTES)
        // 80..95: fog_color
        copy(RenderState.shaderFogColor.buffer, 4 * Float.SIZE_BYTES)
        // 96..107: model_offset
        pushConstants.putFloat(RenderState.modelOffset.getFloat(0))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(4))
        pushConstants.putFloat(RenderState.modelOffset.getFloat(8))
        // 108..111: alpha_cutout
        pushConstants.putFloat(RenderState.alphaCutout)
        val fogStart: Float
        val fogEnd: Float
        val fogDensity: Float
        // With fog disabled all three fog floats are zero, while fog_color is still copied above.
        if (RenderSystem.isFogEnabled) {
            fogStart = RenderSystem.fogStart
            fogEnd = RenderSystem.fogEnd
            fogDensity = RenderSystem.fogDensity
        } else {
            fogStart = 0f
            fogEnd = 0f
            fogDensity = 0f
        }
        // flags: bit 0 lighting, bit 1 lightmap
        val flags = (if (RenderState.lightingEnabled) 1 else 0) or (if (RenderState.lightmapEnabled) 2 else 0)
        // 112..127: fog_start, fog_end, flags (stored as raw float bits), fog_density
        pushConstants.putFloat(fogStart)
        pushConstants.putFloat(fogEnd)
        // fromBits stores the integer bit pattern, so the slot declared as uint reads 3, not the
        // float 3.0.
        pushConstants.putFloat(Float.fromBits(flags))
        pushConstants.putFloat(fogDensity)
        // 128..135: lightmap coordinates
        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(0))
        pushConstants.putFloat(RenderState.lightmapCoords.buffer.getFloat(4))
        // 136..143: screen_size
        val screenSize = RenderState.screenSize.buffer
        pushConstants.putFloat(screenSize.getFloat(0))
        pushConstants.putFloat(screenSize.getFloat(4))
        // 144..: light directions
        RenderState.putModelSpaceLightDirections(pushConstants)
        // texture_matrix
        copy(RenderState.textureMatrix.buffer, 16 * Float.SIZE_BYTES)
        // overlay_color
        copy(RenderState.overlayColor.buffer, 4 * Float.SIZE_BYTES)
        // After flip the limit is the number of bytes written; the later absolute patches at
        // 64..108 fall inside it.
        pushConstants.flip()
    }

    /**
     * Returns null for pipelines without samplers. The bound snapshot is reused when it still
     * matches. Otherwise each unit's texture is resolved, a key of pipeline plus image and sampler
     * per binding is built, and the sets are allocated only once per key.
     */
    private fun textureDescriptorBinding(pipeline: RuntimeGraphicsPipeline): DescriptorBindingResult? {
        val samplerBindings = pipeline.samplerBindings
        if (samplerBindings.isEmpty()) return null
        val previousState = boundSamplerState
        if (previousState != null && previousState.pipeline === pipeline && previousState.matchesCurrentBindings(samplerBindings)) {
            return DescriptorBindingResult(previousState.key, previousState.sets, previousState)
        }

        val descriptorEntries = ArrayList<TextureDescriptorEntry>(samplerBindings.size)
        val identities = ArrayList<TextureDescriptorIdentity>(samplerBindings.size)
        val textures = arrayOfNulls<GraphiteImage>(samplerBindings.size)
        samplerBindings.forEachIndexed { index, binding ->
            val texture = textureForBinding(binding.textureUnit)
            // Each texture is moved to its read-only layout before it is written into a descriptor
            // declared as ShaderReadOnlyOptimal.
            texture.readOnlyLayout()
            descriptorEntries += TextureDescriptorEntry(binding, texture)
            identities += TextureDescriptorIdentity(texture, texture.sampler)
            textures[index] = texture
        }
        val key = DescriptorCacheKey(pipeline, identities)
        // The allocation and the writes run inside computeIfAbsent, so a key that is already
        // cached costs no Vulkan calls.
        val sets = descriptorSets.computeIfAbsent(key) {
            allocateAndWriteDescriptors(pipeline, descriptorEntries)
        }
        return DescriptorBindingResult(
            key,
            sets,
            BoundSamplerState(pipeline, key, sets, samplerBindings, textures)
        )
    }

    /**
     * Allocates one set per set layout of the pipeline, then writes each sampler binding into the
     * set picked by its descriptorSetIndex, all in a single updateDescriptorSets call.
     */
    private fun allocateAndWriteDescriptors(
        pipeline: RuntimeGraphicsPipeline,
        descriptorEntries: List<TextureDescriptorEntry>
    ): List<DescriptorSet> {
        val sets = allocateDescriptorSets(pipeline)
        device.updateDescriptorSets(descriptorEntries.map { entry ->
            DescriptorSetWrite.ImageWrite(
                sets[entry.binding.descriptorSetIndex],
                entry.binding.binding,
                DescriptorType.CombinedImageSampler,
                listOf(ImageDescriptorInfo(
                    entry.texture.descriptorImageView(),
                    ImageLayout.ShaderReadOnlyOptimal,
                    entry.texture.descriptorSampler()
                ))
            )
        })
        return sets
    }

    /**
     * Example: set numbers [0, 1, 3] give two calls, sets 0 and 1 with firstSet 0, then set 3 with
     * firstSet 3. The sets list is read in parallel with descriptorSetNumbers.
     */
    private fun bindDescriptorSets(pipeline: RuntimeGraphicsPipeline, sets: List<DescriptorSet>) {
        var index = 0
        while (index < sets.size) {
            val firstSet = pipeline.descriptorSetNumbers[index].toInt()
            var end = index + 1
            // Bind runs of consecutive set numbers with a single call.
            while (
                end < sets.size &&
                pipeline.descriptorSetNumbers[end].toInt() == pipeline.descriptorSetNumbers[end - 1].toInt() + 1
            ) {
                end++
            }
            cmd.bindDescriptorSets(pipeline.layout, sets.subList(index, end), firstSet)
            index = end
        }
    }

    /**
     * Tries pools from activeDescriptorPoolIndex onward; a VulkanResultException moves on to the
     * next pool, and earlier pools are not retried until a reset. If every pool fails, a new pool
     * is appended and becomes active, and a failure from it propagates.
     */
    private fun allocateDescriptorSets(pipeline: RuntimeGraphicsPipeline): List<DescriptorSet> {
        val allocations = pipeline.setLayouts.map(::DescriptorSetAllocation)
        while (activeDescriptorPoolIndex < descriptorPools.size) {
            val pool = descriptorPools[activeDescriptorPoolIndex]
            try {
                return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
            } catch (_: VulkanResultException) {
                activeDescriptorPoolIndex++
            }
        }

        val pool = createDescriptorPool()
        descriptorPools += pool
        activeDescriptorPoolIndex = descriptorPools.lastIndex
        return device.allocateDescriptorSets(pool, *allocations.toTypedArray())
    }

    private fun createDescriptorPool(): DescriptorPool {
        return device.createDescriptorPool(
            DescriptorPoolConfig(
                DESCRIPTOR_SETS_PER_POOL,
                listOf(
                    DescriptorPoolSize(
                        DescriptorType.CombinedImageSampler,
                        COMBINED_IMAGE_SAMPLERS_PER_POOL
                    )
                )
            )
        )
    }

    /**
     * Appends the bytes of the view over source to pushConstants at its current position,
     * advancing it.
     */
    private fun copy(source: ByteBuffer, byteCount: Int) {
        val readView = GpuBuffer.view(source, byteCount)
        pushConstants.put(readView)
    }

    /**
     * A null image index falls back to arena 0.
     */
    private fun currentImmediateVertices(): GpuBufferArena {
        val index = FrameManager.currentImageIndex ?: 0
        ensureImmediateVertexBuffers(index + 1)
        return immediateVertices[index]
    }

    /**
     * Adds arenas until the index fits; arenas are never removed.
     */
    private fun ensureImmediateVertexBuffers(requiredSize: Int) {
        while (immediateVertices.size < requiredSize) {
            immediateVertices += GpuBufferArena(BufferUsage.VertexBuffer, INITIAL_VERTEX_BYTES)
        }
    }

    /**
     * Example: a 70000-vertex fan exceeds 0xFFFF and uses 32-bit indices, a cache entry separate
     * from the 16-bit one. The first lookup is a plain read; compute then checks again under the
     * map's per-key lock before replacing an outgrown buffer.
     */
    private fun indicesFor(mode: Int, vertexCount: Int): CachedIndexBuffer? {
        indexCountFor(mode, vertexCount) ?: return null
        val indexType = if (vertexCount <= 0xFFFF) IndexType.UnsignedShort else IndexType.UnsignedInt
        val key = ModeIndexKey(mode, indexType)

        val existing = indexBuffers[key]
        if (existing != null && fitsVertexCount(existing, mode, vertexCount)) return existing

        return indexBuffers.compute(key) { _, current ->
            if (current != null && fitsVertexCount(current, mode, vertexCount)) {
                current
            } else {
                // Release the outgrown buffer through the frame manager's deferred release.
                if (current != null) FrameManager.deferUploadRelease(current.buffer)
                // Example: a 20-vertex triangle strip builds a 32-vertex buffer of 90 indices; the
                // draw still uses only the 54 indices it needs.
                val grownVertexCount = growVertexCount(mode, vertexCount)
                val grownIndexCount = indexCountFor(mode, grownVertexCount) ?: 0
                createIndexBuffer(mode, grownVertexCount, grownIndexCount, indexType)
            }
        }
    }

    // A line loop's closing segment wraps at the buffer's own vertex count, so only an exact match can be reused.
    private fun fitsVertexCount(buffer: CachedIndexBuffer, mode: Int, vertexCount: Int): Boolean {
        // Example: a 5-vertex loop ends with the pair 4→0, while a buffer built for 6 vertices
        // would end with 4→5 and 5→0.
        return if (mode == GL_LINE_LOOP) buffer.maxVertexCount == vertexCount else buffer.maxVertexCount >= vertexCount
    }

    /**
     * Picks the next power of two at or above vertexCount, rounded up to a multiple of 4 for
     * quads. For example, 5 gives 8, 12 quad vertices give 16, and a line loop keeps its exact
     * count.
     */
    private fun growVertexCount(mode: Int, vertexCount: Int): Int {
        if (mode == GL_LINE_LOOP) return vertexCount
        var target = 1
        while (target < vertexCount) {
            target = target shl 1
        }
        return if (mode == GL_QUADS) ((target + 3) / 4) * 4 else target
    }

    /**
     * Counts of list-layout indices per mode; null means the mode is drawn without indices. For
     * example, a 6-vertex strip gives 12, a 5-vertex line strip gives 8, and 8 quad vertices give
     * 12. Too few vertices give 0.
     */
    private fun indexCountFor(mode: Int, vertexCount: Int): Int? {
        return when (mode) {
            GL_LINES, GL_POINTS, GL_TRIANGLES -> null
            GL_LINE_LOOP -> if (vertexCount < 2) 0 else vertexCount * 2
            GL_LINE_STRIP -> if (vertexCount < 2) 0 else (vertexCount - 1) * 2
            GL_TRIANGLE_STRIP -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            GL_TRIANGLE_FAN -> if (vertexCount < 3) 0 else (vertexCount - 2) * 3
            GL_QUADS -> {
                require(vertexCount % 4 == 0) { "GL_QUADS requires vertexCount % 4 == 0." }
                (vertexCount / 4) * 6
            }
            else -> error("Unsupported draw mode: $mode")
        }
    }

    /**
     * Builds the indices in a temporary off-heap buffer of indexCount × index width, uploads them,
     * and frees the temporary buffer in finally even if the upload throws. vertexCount here is the
     * grown count.
     */
    private fun createIndexBuffer(mode: Int, vertexCount: Int, indexCount: Int, indexType: IndexType): CachedIndexBuffer {
        val bytesPerIndex = when (indexType) {
            IndexType.UnsignedShort -> 2
            IndexType.UnsignedInt -> 4
            IndexType.UnsignedByte -> 1
        }
        val indices = MemoryUtil.memAlloc(indexCount * bytesPerIndex).order(ByteOrder.nativeOrder())
        try {
            when (mode) {
                // Example with 3 vertices: pairs 0-1, 1-2, 2-0.
                GL_LINE_LOOP -> repeat(vertexCount) { i ->
                    indices.putIndex(i, indexType)
                    indices.putIndex((i + 1) % vertexCount, indexType)
                }
                GL_LINE_STRIP -> {
                    for (i in 0 until vertexCount - 1) {
                        indices.putIndex(i, indexType)
                        indices.putIndex(i + 1, indexType)
                    }
                }
                GL_TRIANGLE_STRIP -> repeat(vertexCount - 2) { i ->
                    // Odd triangles swap their first two vertices to keep the winding.
                    if (i and 1 == 0) {
                        indices.putIndex(i, indexType)
                        indices.putIndex(i + 1, indexType)
                        indices.putIndex(i + 2, indexType)
                    } else {
                        indices.putIndex(i + 1, indexType)
                        indices.putIndex(i, indexType)
                        indices.putIndex(i + 2, indexType)
                    }
                }
                GL_TRIANGLE_FAN -> {
                    // Example with 5 vertices: (0,1,2), (0,2,3), (0,3,4).
                    for (i in 1 until vertexCount - 1) {
                        indices.putIndex(0, indexType)
                        indices.putIndex(i, indexType)
                        indices.putIndex(i + 1, indexType)
                    }
                }
                GL_QUADS -> {
                    // Each quad b..b+3 becomes the triangles (b, b+1, b+2) and (b+2, b+3, b).
                    for (base in 0 until vertexCount step 4) {
                        indices.putIndex(base, indexType)
                        indices.putIndex(base + 1, indexType)
                        indices.putIndex(base + 2, indexType)
                        indices.putIndex(base + 2, indexType)
                        indices.putIndex(base + 3, indexType)
                        indices.putIndex(base, indexType)
                    }
                }
                else -> error("Unsupported draw mode: $mode")
            }

            indices.flip()
            val indexBuffer = GpuBuffer(BufferUsage.IndexBuffer, indices.remaining(), MemoryUsage.Upload)
            indexBuffer.upload(indices, indices.remaining())
            return CachedIndexBuffer(indexBuffer, indexType, vertexCount)
        } finally {
            MemoryUtil.memFree(indices)
        }
    }

    /**
     * Writes relative to the position. toShort keeps the low 16 bits, which is the unsigned bit
     * pattern for values up to 65535.
     */
    private fun ByteBuffer.putIndex(value: Int, type: IndexType) {
        when (type) {
            IndexType.UnsignedShort -> putShort(value.toShort())
            IndexType.UnsignedInt -> putInt(value)
            IndexType.UnsignedByte -> put(value.toByte())
        }
    }

    /**
     * A disabled unit, or a unit with no bound texture, resolves to the white texture, so every
     * sampler binding gets an image.
     */
    private fun textureForBinding(textureUnit: Int): GraphiteImage {
        return if (RenderSystem.isTextureEnabled(textureUnit)) {
            Textures.getBoundTexture(textureUnit) ?: Textures.getWhiteTexture()
        } else {
            Textures.getWhiteTexture()
        }
    }

    private data class TextureDescriptorEntry(
        val binding: RuntimeSamplerBinding,
        val texture: GraphiteImage
    )

    /**
     * Data-class equality compares the pipeline and the identity list element by element, in
     * sampler-binding order.
     */
    private data class DescriptorCacheKey(
        val pipeline: RuntimeGraphicsPipeline,
        val identities: List<TextureDescriptorIdentity>
    )

    private data class DescriptorBindingResult(
        val key: DescriptorCacheKey,
        val sets: List<DescriptorSet>,
        val state: BoundSamplerState
    )

    private data class TextureDescriptorIdentity(
        val image: GraphiteImage,
        val sampler: Long
    )

    private data class ModeIndexKey(
        val mode: Int,
        val indexType: IndexType
    )

    /**
     * maxVertexCount is the grown count the buffer was built for, which can be larger than the
     * draw that caused it.
     */
    private data class CachedIndexBuffer(
        val buffer: GpuBuffer,
        val indexType: IndexType,
        val maxVertexCount: Int
    )

    /**
     * Holds the descriptor sets last bound and the texture seen for each binding, so a later draw
     * can confirm nothing changed using texture identity and sampler handle checks alone.
     */
    private class BoundSamplerState(
        val pipeline: RuntimeGraphicsPipeline,
        val key: DescriptorCacheKey,
        val sets: List<DescriptorSet>,
        val samplerBindings: List<RuntimeSamplerBinding>,
        val textures: Array<GraphiteImage?>
    ) {
        /**
         * Resolves each unit's texture again on every call. A different number of bindings means
         * no match.
         */
        fun matchesCurrentBindings(bindings: List<RuntimeSamplerBinding>): Boolean {
            if (bindings.size != samplerBindings.size) return false
            for (index in bindings.indices) {
                val binding = bindings[index]
                val expectedTexture = textures[index]
                val currentTexture = GraphiteDraw.textureForBinding(binding.textureUnit)
                // Bindings compare by equality, textures by identity and samplers by handle.
                if (binding != samplerBindings[index] || currentTexture !== expectedTexture ||
                    currentTexture.sampler != key.identities[index].sampler) return false
            }
            return true
        }
    }

    /**
     * Dirty bits the partial push-constant patch in [setPipeline] handles: bit 0 model_offset, bit 1 shader_color.
     */
    private const val PARTIAL_DIRTY_BITS = 3
}
