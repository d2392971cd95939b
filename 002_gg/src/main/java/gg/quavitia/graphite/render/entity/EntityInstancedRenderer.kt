/*
 * Draws all entity cube instances that EntityModelCollector gathered for the frame. render copies
 * the opaque, glint and translucent lists back to back into one upload-memory storage buffer. It
 * points one cached descriptor set at that buffer and at the atlas and lightmap images, then
 * issues up to three instanced draws, each reading its slice of the buffer through an instance
 * offset in push constants. The descriptor set, its pool and the set layout are created lazily on
 * first need and reused across frames. Pipelines are built on demand and cached per shader, color
 * format, depth format and blend mode, and close releases all of them.
 */
package gg.quavitia.graphite.render.entity

import gg.quavitia.graphite.GraphiteDraw
import gg.quavitia.graphite.GraphiteVK
import gg.quavitia.graphite.buffers.GpuBuffer
import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.pipeline.RenderState
import gg.quavitia.graphite.pipeline.RenderSystem
import gg.quavitia.graphite.pipeline.ShaderLibrary
import gg.quavitia.graphite.qol.cmd
import gg.quavitia.graphite.render.textures.GraphiteImage
import gg.quavitia.graphite.render.textures.Textures
import gg.quavitia.graphite.render.world.Lightmap
import gg.quavitia.graphite.slang.SlangStage
import gg.quavitia.graphite.utils.FrameProfiler
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import net.prismclient.vulkan.api.command.bindDescriptorSets
import net.prismclient.vulkan.api.descriptor.BufferDescriptorInfo
import net.prismclient.vulkan.api.descriptor.DescriptorPool
import net.prismclient.vulkan.api.descriptor.DescriptorPoolConfig
import net.prismclient.vulkan.api.descriptor.DescriptorPoolSize
import net.prismclient.vulkan.api.descriptor.DescriptorSet
import net.prismclient.vulkan.api.descriptor.DescriptorSetAllocation
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayout
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutBinding
import net.prismclient.vulkan.api.descriptor.DescriptorSetLayoutConfig
import net.prismclient.vulkan.api.descriptor.DescriptorSetWrite
import net.prismclient.vulkan.api.descriptor.DescriptorType
import net.prismclient.vulkan.api.descriptor.ImageDescriptorInfo
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.memory.MemoryUsage
import net.prismclient.vulkan.api.pipeline.BlendFactor
import net.prismclient.vulkan.api.pipeline.ColorBlendAttachmentState
import net.prismclient.vulkan.api.pipeline.ColorBlendState
import net.prismclient.vulkan.api.pipeline.CompareOperation
import net.prismclient.vulkan.api.pipeline.CullMode
import net.prismclient.vulkan.api.pipeline.DepthStencilState
import net.prismclient.vulkan.api.pipeline.DynamicRenderingPipelineState
import net.prismclient.vulkan.api.pipeline.FrontFace
import net.prismclient.vulkan.api.pipeline.GraphicsPipeline
import net.prismclient.vulkan.api.pipeline.GraphicsPipelineConfig
import net.prismclient.vulkan.api.pipeline.PipelineLayout
import net.prismclient.vulkan.api.pipeline.PipelineLayoutConfig
import net.prismclient.vulkan.api.pipeline.PrimitiveTopology
import net.prismclient.vulkan.api.pipeline.PushConstantRange
import net.prismclient.vulkan.api.pipeline.RasterizationState
import net.prismclient.vulkan.api.pipeline.ShaderModule
import net.prismclient.vulkan.api.pipeline.ShaderModuleInfo
import net.prismclient.vulkan.api.pipeline.ShaderStage
import net.prismclient.vulkan.api.pipeline.ShaderStageFlags
import net.prismclient.vulkan.api.pipeline.VertexInputAttribute
import net.prismclient.vulkan.api.pipeline.VertexInputBinding
import net.prismclient.vulkan.api.pipeline.VertexInputState
import net.prismclient.vulkan.api.pipeline.bindGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createGraphicsPipeline
import net.prismclient.vulkan.api.pipeline.createPipelineLayout
import net.prismclient.vulkan.api.pipeline.createShaderModule
import net.prismclient.vulkan.api.pipeline.pushConstants
import net.prismclient.vulkan.api.types.enum_.Format
import net.prismclient.vulkan.api.types.enum_.ImageLayout
import net.prismclient.vulkan.api.types.enum_.IndexType
import net.prismclient.vulkan.api.types.flags.BufferUsage
import org.joml.Matrix4f
import org.lwjgl.system.MemoryUtil

/**
 * Instanced entity renderer.
 *
 * All collected instances are uploaded into a single GPU storage buffer and drawn
 * in up to three batches (opaque, glint, translucent) sharing one descriptor set.
 */
class EntityInstancedRenderer(private val maxInstances: Int = MAX_INSTANCES) : AutoCloseable {

    companion object {
        /**
         * Default capacity; at 208 bytes per instance the storage buffer holds 32768 * 208 =
         * 6,815,744 bytes.
         */
        const val MAX_INSTANCES = 32768
        /**
         * 64-byte matrix + 4-byte offset + three 4-byte floats + 16-byte shader color + 16-byte
         * fog color = 112, exactly what fillPushConstants writes.
         */
        private const val PUSH_CONSTANT_BYTES = 112
    }

    /**
     * Size is fixed at construction; uploadInstances uses the same 208-byte stride, so the two
     * must stay in step.
     */
    private val instanceBuffer = GpuBuffer(BufferUsage.storageBuffer, maxInstances.toLong() * 208L, MemoryUsage.Upload)
    private val shaderLibrary = ShaderLibrary()
    /**
     * One native-order off-heap buffer is rewritten for every batch and freed only in close.
     */
    private val pushConstants: ByteBuffer = MemoryUtil.memCalloc(PUSH_CONSTANT_BYTES).order(ByteOrder.nativeOrder())
    /**
     * computeIfAbsent builds each distinct key's pipeline once, and it stays cached until close.
     */
    private val pipelines = ConcurrentHashMap<EntityPipelineKey, EntityPipeline>()

    private var descriptorSetLayout: DescriptorSetLayout? = null
    private var descriptorPool: DescriptorPool? = null
    private var descriptorSet: DescriptorSet? = null
    /**
     * These handles mirror what was last written into the descriptor set; writeDescriptorSet
     * compares against them to skip redundant updates, and the zero start values guarantee the
     * first call writes.
     */
    private var descriptorBuffer = 0L
    private var descriptorAtlasView = 0L
    private var descriptorAtlasSampler = 0L
    private var descriptorLightmapView = 0L
    private var descriptorLightmapSampler = 0L

    /**
     * The collector is cleared on every path, so instances never carry over into the next frame.
     */
    fun render(viewProjection: Matrix4f, atlas: EntityTextureAtlas) {
        val opaqueCount = EntityModelCollector.getOpaqueCount()
        val glintCount = EntityModelCollector.getGlintCount()
        val translucentCount = EntityModelCollector.getTranslucentCount()
        val totalCount = opaqueCount + glintCount + translucentCount
        // When no frame is recording or nothing was collected, nothing is uploaded or drawn and
        // the collected data is simply dropped.
        if (!FrameManager.isRecording || totalCount <= 0) {
            EntityModelCollector.clear()
            return
        }

        val t0 = FrameProfiler.begin()
        // The cube mesh is uploaded before its vertex and index buffers are bound below.
        EntityCube.upload()
        // The three lists are packed in the order opaque, glint, translucent; the draw offsets
        // below depend on that order, e.g. 10 opaque, 2 glint, 5 translucent give offsets 0, 10
        // and 12.
        uploadInstances(opaqueCount, glintCount, translucentCount)

        val lm = lightmapTexture()
        // Both images are made read-only before the descriptor writes, which declare
        // ShaderReadOnlyOptimal for them.
        atlas.image.readOnlyLayout()
        lm.readOnlyLayout()
        writeDescriptorSet(atlas.image, lm)

        // This renderer binds pipelines itself, so GraphiteDraw's notion of the bound pipeline is
        // invalidated here and again in drawBatch.
        GraphiteDraw.invalidatePipelineBinding()
        FrameManager.ensureRendering()
        FrameManager.applyViewportAndScissor()
        // Zero bias keeps entity depth from being shifted by bias left by earlier draws in the
        // same command buffer.
        FrameManager.setDepthBias(0.0f, 0.0f)

        // Every batch draws the same cube mesh, so vertex and index buffers are bound once for all
        // three.
        cmd.bindVertexBuffer(0, EntityCube.vertexBuffer.handle)
        cmd.bindIndexBuffer(
            EntityCube.indexBuffer.handle,
            indexType = IndexType.UnsignedShort,
        )

        if (opaqueCount > 0) {
            drawBatch(pipeline("entity_instanced", EntityBlendMode.Opaque), viewProjection, 0, opaqueCount)
        }
        if (glintCount > 0) {
            // Glint is drawn after the opaque batch because its pipeline tests depth with Equal
            // and does not write depth.
            drawBatch(pipeline("entity_instanced_glint", EntityBlendMode.Additive), viewProjection, opaqueCount, glintCount)
        }
        if (translucentCount > 0) {
            // Translucent instances come last so they blend over everything already drawn.
            drawBatch(pipeline("entity_instanced", EntityBlendMode.Translucent), viewProjection, opaqueCount + glintCount, translucentCount)
        }

        // The collector is cleared only after uploadInstances has copied its data out through the
        // raw pointers.
        EntityModelCollector.clear()
        FrameProfiler.end("entities.instanced", t0)
    }

    /**
     * Binds the batch's pipeline and the shared descriptor set, pushes per-batch constants and
     * draws instanceCount cubes.
     */
    private fun drawBatch(pipeline: EntityPipeline, viewProjection: Matrix4f, instanceOffset: Int, instanceCount: Int) {
        // render always runs writeDescriptorSet first, so the set exists whenever this is reached
        // from render.
        val set = descriptorSet ?: throw IllegalArgumentException("Entity descriptor set has not been allocated.")
        cmd.bindGraphicsPipeline(pipeline.pipeline)
        GraphiteDraw.invalidatePipelineBinding()
        cmd.bindDescriptorSets(pipeline.layout, listOf(set))
        // The push constants carry the batch's instanceOffset, which is how the three batches
        // address different slices of one buffer.
        cmd.pushConstants(
            pipeline.layout, ShaderStageFlags.allGraphics,
            values = fillPushConstants(viewProjection, instanceOffset),
        )
        // 36 indices: one cube (6 faces x 2 triangles) per instance
        cmd.drawIndexed(36, instanceCount)
    }

    /**
     * Byte sizes are computed in Long and then narrowed; at the default capacity the largest is
     * 6,815,744, well within Int.
     */
    private fun uploadInstances(opaqueCount: Int, glintCount: Int, translucentCount: Int) {
        val opaqueBytes = (opaqueCount * 208L).toInt()
        val glintBytes = (glintCount * 208L).toInt()
        val translucentBytes = (translucentCount * 208L).toInt()
        // The three regions are written contiguously, so glint data starts right after opaqueBytes
        // and translucent data right after glint.
        instanceBuffer.uploadSplit(
            EntityModelCollector.opaquePtr(), opaqueBytes,
            EntityModelCollector.glintPtr(), glintBytes,
            EntityModelCollector.translucentPtr(), translucentBytes,
        )
    }

    /**
     * Allocates the set on first use and rewrites all three bindings only when a buffer, view or
     * sampler differs from the last write.
     */
    private fun writeDescriptorSet(atlas: GraphiteImage, lightmap: GraphiteImage) {
        val set = descriptorSet ?: allocateDescriptorSet().also { descriptorSet = it }
        // The buffer handle is turned into a raw Long so it can be compared with the stored value.
        val instanceHandle = RawHandles.buffer(instanceBuffer.handle)
        val atlasView = atlas.imageView
        val atlasSampler = atlas.sampler
        val lightmapView = lightmap.imageView
        val lightmapSampler = lightmap.sampler
        // Skip the update when nothing bound to the set has changed
        if (descriptorBuffer == instanceHandle && descriptorAtlasView == atlasView
            && descriptorAtlasSampler == atlasSampler && descriptorLightmapView == lightmapView
            && descriptorLightmapSampler == lightmapSampler)
            return

        // All three bindings are rewritten together even if only one changed.
        val device = GraphiteVK.device
        device.updateDescriptorSets(
            listOf(
                DescriptorSetWrite.BufferWrite(
                    set, binding = 0, DescriptorType.StorageBuffer,
                    listOf(BufferDescriptorInfo(instanceBuffer.handle, 0L, instanceBuffer.handle.size)),
                ),
                DescriptorSetWrite.ImageWrite(
                    set, binding = 1, DescriptorType.CombinedImageSampler,
                    listOf(ImageDescriptorInfo(atlas.descriptorImageView(), ImageLayout.ShaderReadOnlyOptimal,
                        atlas.descriptorSampler())),
                ),
                DescriptorSetWrite.ImageWrite(
                    set, binding = 2, DescriptorType.CombinedImageSampler,
                    listOf(ImageDescriptorInfo(lightmap.descriptorImageView(), ImageLayout.ShaderReadOnlyOptimal,
                        lightmap.descriptorSampler())),
                ),
            ),
        )
        // The stored handles are updated only after the write call returns.
        descriptorBuffer = instanceHandle
        descriptorAtlasView = atlasView
        descriptorAtlasSampler = atlasSampler
        descriptorLightmapView = lightmapView
        descriptorLightmapSampler = lightmapSampler
    }

    /**
     * The pool has room for exactly one set, with one storage buffer and two combined image
     * samplers matching the layout's three bindings; it is only reached while descriptorSet is
     * null.
     */
    private fun allocateDescriptorSet(): DescriptorSet {
        val pool = descriptorPool ?: run {
            val device = GraphiteVK.device
            device.createDescriptorPool(
                DescriptorPoolConfig(
                    maxSets = 1,
                    poolSizes = listOf(
                        DescriptorPoolSize(DescriptorType.StorageBuffer, 1),
                        DescriptorPoolSize(DescriptorType.CombinedImageSampler, 2),
                    ),
                ),
            ).also { descriptorPool = it }
        }
        // The set layout is shared with every pipeline; whichever of this method or createPipeline
        // runs first creates it.
        val layout = descriptorSetLayout ?: createDescriptorSetLayout().also { descriptorSetLayout = it }
        val device = GraphiteVK.device
        return device.allocateDescriptorSets(pool, DescriptorSetAllocation(layout))
            .single()
    }

    /**
     * Color and depth formats are read from FrameManager each call, so a change of target format
     * yields a new pipeline while older ones stay cached.
     */
    private fun pipeline(shaderKey: String, blendMode: EntityBlendMode): EntityPipeline {
        val key = EntityPipelineKey(shaderKey, FrameManager.currentColorFormat, depthFormat(), blendMode)
        return pipelines.computeIfAbsent(key, ::createPipeline)
    }

    /**
     * Compiles the shader, wraps each entry point in a module, and builds a layout and graphics
     * pipeline for the key's formats and blend mode.
     */
    private fun createPipeline(key: EntityPipelineKey): EntityPipeline {
        val setLayout = descriptorSetLayout ?: createDescriptorSetLayout().also { descriptorSetLayout = it }
        // Only vertex and fragment entry points are accepted; any other stage fails with an error
        // naming the shader.
        val compiled = shaderLibrary.compileGraphics(key.shaderKey)
        val modules = compiled.entryPoints.map { entry ->
            val device = GraphiteVK.device
            device.createShaderModule(
                ShaderModuleInfo(
                    stage = when (entry.stage) {
                        SlangStage.Vertex -> ShaderStage.Vertex
                        SlangStage.Fragment -> ShaderStage.Fragment
                        else -> error("${key.shaderKey} cannot use ${entry.stage}.")
                    },
                    entryPointName = entry.name,
                    spirv = entry.spirv,
                ),
            )
        }

        // Every pipeline gets its own layout, built from the shared set layout plus a 112-byte
        // push range over all graphics stages that matches drawBatch's push.
        val layout = GraphiteVK.device.createPipelineLayout(
            PipelineLayoutConfig(
                setLayouts = listOf(setLayout),
                pushConstants = listOf(
                    PushConstantRange(0, PUSH_CONSTANT_BYTES, ShaderStageFlags.allGraphics),
                ),
            ),
        )
        val device = GraphiteVK.device
        // A null depth format, from FrameManager reporting Undefined, builds a pipeline without a
        // depth attachment.
        val rendering = DynamicRenderingPipelineState(listOf(key.colorFormat), key.depthFormat)
        // The vertex input has one binding with a 20-byte stride: three floats at offset 0 and two
        // floats at offset 12, 12 + 8 = 20.
        val pipeline = device.createGraphicsPipeline(
            GraphicsPipelineConfig(
                stages = modules,
                pipelineLayout = layout,
                renderingState = rendering,
                vertexInputState = VertexInputState(
                    bindings = listOf(
                        VertexInputBinding(0, 20),
                    ),
                    attributes = listOf(
                        VertexInputAttribute(0, 0, Format.R32G32B32_SFloat, 0),
                        VertexInputAttribute(1, 0, Format.R32G32_SFloat, 12),
                    ),
                ),
                primitiveTopology = PrimitiveTopology.TriangleList,
                rasterizationState = RasterizationState(
                    cullMode = CullMode.None,
                    frontFace = FrontFace.CounterClockwise,
                ),
                // Glint is drawn over already-written depth, so it only passes on equal depth and does not write
                depthStencilState = DepthStencilState(
                    depthTestEnable = true,
                    depthWriteEnable = key.blendMode != EntityBlendMode.Additive,
                    depthCompareOperation = if (key.blendMode == EntityBlendMode.Additive)
                        CompareOperation.Equal else CompareOperation.LessOrEqual,
                ),
                colorBlendState = ColorBlendState(listOf(blendState(key.blendMode))),
            ),
        )
        return EntityPipeline(pipeline, layout, modules)
    }

    /**
     * Binding 0 is the instance storage buffer read in the vertex stage; bindings 1 and 2 are the
     * atlas and lightmap samplers read in the fragment stage.
     */
    private fun createDescriptorSetLayout(): DescriptorSetLayout {
        val device = GraphiteVK.device
        return device.createDescriptorSetLayout(
            DescriptorSetLayoutConfig(
                bindings = listOf(
                    DescriptorSetLayoutBinding(
                        binding = 0, descriptorType = DescriptorType.StorageBuffer,
                        stageFlags = ShaderStageFlags.vertex,
                    ),
                    DescriptorSetLayoutBinding(
                        binding = 1, descriptorType = DescriptorType.CombinedImageSampler,
                        stageFlags = ShaderStageFlags.fragment,
                    ),
                    DescriptorSetLayoutBinding(
                        binding = 2, descriptorType = DescriptorType.CombinedImageSampler,
                        stageFlags = ShaderStageFlags.fragment,
                    ),
                ),
            ),
        )
    }

    /**
     * clear rewinds the reused buffer, and flip sets its limit to the 112 bytes just written so
     * the push sends exactly that range.
     */
    private fun fillPushConstants(viewProjection: Matrix4f, instanceOffset: Int): ByteBuffer {
        val bytes = pushConstants
        bytes.clear()
        putMatrixColumns(bytes, viewProjection)
        bytes.putInt(instanceOffset)
        // With fog disabled both fog values are zero.
        val (fogStart, fogEnd) = if (RenderSystem.isFogEnabled)
            RenderSystem.getFogStart() to RenderSystem.getFogEnd()
        else
            0f to 0f
        bytes.putFloat(fogStart)
        bytes.putFloat(fogEnd)
        // A zero float fills the slot after fog end, so the shader color starts at byte 80.
        bytes.putFloat(0.0f)
        // The four color floats are read at byte offsets 0, 4, 8 and 12 of the shader-color
        // buffer.
        val shaderColor = RenderState.getShaderColor().buffer
        bytes.putFloat(shaderColor.getFloat(0)); bytes.putFloat(shaderColor.getFloat(4))
        bytes.putFloat(shaderColor.getFloat(8)); bytes.putFloat(shaderColor.getFloat(12))
        val fc = RenderState.getFogColor()
        bytes.putFloat(fc[0]); bytes.putFloat(fc[1]); bytes.putFloat(fc[2]); bytes.putFloat(fc[3])
        bytes.flip()
        return pushConstants
    }

    /**
     * Writes 16 floats, 64 bytes, in the order m00, m10, m20, m30, then m01, m11 and so on; in
     * JOML's column-then-row naming, each group of four is one row.
     */
    private fun putMatrixColumns(buffer: ByteBuffer, matrix: Matrix4f) {
        buffer.putFloat(matrix.m00()); buffer.putFloat(matrix.m10())
        buffer.putFloat(matrix.m20()); buffer.putFloat(matrix.m30())
        buffer.putFloat(matrix.m01()); buffer.putFloat(matrix.m11())
        buffer.putFloat(matrix.m21()); buffer.putFloat(matrix.m31())
        buffer.putFloat(matrix.m02()); buffer.putFloat(matrix.m12())
        buffer.putFloat(matrix.m22()); buffer.putFloat(matrix.m32())
        buffer.putFloat(matrix.m03()); buffer.putFloat(matrix.m13())
        buffer.putFloat(matrix.m23()); buffer.putFloat(matrix.m33())
    }

    /**
     * A texture bound to unit 2 takes priority, then the world lightmap if available, and
     * otherwise the white texture.
     */
    private fun lightmapTexture(): GraphiteImage {
        return Textures.getBoundTexture(2) ?: if (Lightmap.isAvailable) Lightmap.instance.lightmapImage else Textures.whiteTexture
    }

    /**
     * Opaque disables blending; Translucent mixes by source alpha, e.g. alpha 0.25 keeps 75% of
     * the destination.
     */
    private fun blendState(mode: EntityBlendMode): ColorBlendAttachmentState = when (mode) {
        EntityBlendMode.Opaque -> ColorBlendAttachmentState(blendEnable = false)
        EntityBlendMode.Translucent -> ColorBlendAttachmentState(
            true, BlendFactor.SourceAlpha, BlendFactor.OneMinusSourceAlpha,
            srcAlphaBlendFactor = BlendFactor.SourceAlpha,
            dstAlphaBlendFactor = BlendFactor.OneMinusSourceAlpha)
        // Additive multiplies the source color by itself and adds the destination unchanged, e.g.
        // source 0.5 over destination 0.2 gives 0.25 + 0.2 = 0.45; alpha is summed.
        EntityBlendMode.Additive -> ColorBlendAttachmentState(
            true, BlendFactor.SourceColor, BlendFactor.One,
            srcAlphaBlendFactor = BlendFactor.One,
            dstAlphaBlendFactor = BlendFactor.One)
    }

    /**
     * Undefined is mapped to null so pipeline keys and rendering state treat it as no depth
     * attachment.
     */
    private fun depthFormat(): Format? {
        val format = FrameManager.currentDepthFormat
        return if (format != Format.Undefined) format else null
    }

    /**
     * The descriptor set is not released on its own; only the pool and the layout are closed.
     */
    override fun close() {
        instanceBuffer.close()
        MemoryUtil.memFree(pushConstants)
        descriptorSetLayout?.close()
        descriptorPool?.close()
        pipelines.values.forEach { it.close() }
        pipelines.clear()
    }

    private enum class EntityBlendMode { Opaque, Translucent, Additive }

    /**
     * Owns one pipeline together with its layout and shader modules, and close releases all three.
     */
    private data class EntityPipeline(
        val pipeline: GraphicsPipeline,
        val layout: PipelineLayout,
        val modules: List<ShaderModule>,
    ) : AutoCloseable {
        override fun close() {
            pipeline.close()
            modules.forEach { it.close() }
            layout.close()
        }
    }

    /**
     * Data-class equality makes identical shader, format and blend combinations share one cached
     * pipeline.
     */
    private data class EntityPipelineKey(
        val shaderKey: String,
        val colorFormat: Format,
        val depthFormat: Format?,
        val blendMode: EntityBlendMode,
    )
}
