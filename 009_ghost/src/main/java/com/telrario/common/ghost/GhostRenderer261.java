/*
 * Binds the shared ghost renderer to 26.1's GPU calls. Initializing this class installs a Gpu261
 * into GhostRenderer262.gpu, and every public method here except drawPreview then forwards to
 * GhostRenderer262, which bakes, uploads and sorts and draws through that object. Gpu261 builds
 * quads in the QUADS vertex mode and copies pipeline bindings through WorldOverlay261. It turns a
 * render type into a Prepared draw that holds the model-view transform and textures taken when
 * draw() was called. Prepared opens a pass on the main target and binds pipeline, uniforms and
 * textures, and callers either draw once through drawFromBuffer or keep the pass from open() for
 * several drawIndexed calls and close it themselves.
 */
package com.telrario.common.ghost;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.WorldOverlay261;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The ghost renderer on 26.1. Baking, uploading, sorting and previews are the same as on 26.2 and run
 * in GhostRenderer262, drawing through 26.1's GPU forms set here: vertex modes, vertex formats with
 * named samplers and uniforms, colour targets without a format, and render passes set up by hand from
 * the render type, as 26.1 prepares no render types. GUI previews can also be drawn into a buffer
 * source.
 */
public final class GhostRenderer261 {
    static {
        // Runs once, when the class is first initialized, so the first call to any method below
        // installs 26.1's forms before it forwards; GhostRenderer262 draws through this field.
        GhostRenderer262.gpu = new Gpu261();
    }

    private GhostRenderer261() {}

    public static void onResourceReload() {
        GhostRenderer262.onResourceReload();
    }

    public static void render(LevelFrame context) {
        GhostRenderer262.render(context);
    }

    public static void gpuRender(LevelFrame context) {
        GhostRenderer262.gpuRender(context);
    }

    public static void drawAfterComposite(Object pass, Vec3 cam, Matrix4fc viewRotation, Frustum frustum) {
        GhostRenderer262.drawAfterComposite(pass, cam, viewRotation, frustum);
    }

    public static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha, Matrix4f view) {
        GhostRenderer262.submitPreview(source, collector, alpha, view);
    }

    public static void submitPreview(GhostSource source, SubmitNodeCollector collector, int alpha,
                                     Matrix4f view, boolean blend) {
        GhostRenderer262.submitPreview(source, collector, alpha, view, blend);
    }

    /** Draws the preview with the cutout render type into a buffer source, which its owner flushes. */
    public static void drawPreview(GhostSource source, Object bufferSource, int alpha, Matrix4f view) {
        drawPreview(source, bufferSource, alpha, view, false);
    }

    /** Draws the preview into a buffer source; {@code blend} draws opaque and cutout quads translucent. */
    public static void drawPreview(GhostSource source, Object bufferSource, int alpha, Matrix4f view, boolean blend) {
        // bufferSource must be a MultiBufferSource, or this cast throws ClassCastException.
        MultiBufferSource buffers = (MultiBufferSource) bufferSource;
        // GhostRenderer262.preview passes each render type with its geometry writer, and the
        // writer is fed that type's consumer from the source, so quads are only appended here and
        // nothing reaches the GPU until the owner flushes.
        GhostRenderer262.preview(source, alpha, view, blend, (type, geometry) -> geometry.accept(buffers.getBuffer(type)));
    }

    public static boolean previewComplete(GhostSource source) {
        return GhostRenderer262.previewComplete(source);
    }

    public static float previewProgress(GhostSource source) {
        return GhostRenderer262.previewProgress(source);
    }

    public static boolean ready(String id) {
        return GhostRenderer262.ready(id);
    }

    public static float[] previewBounds(GhostSource source) {
        return GhostRenderer262.previewBounds(source);
    }

    /** 26.1's forms. */
    private static final class Gpu261 implements GhostGpu {
        @Override
        public BufferBuilder quads(ByteBufferBuilder bytes, VertexFormat format) {
            // Four vertices per quad; drawing them uses the shared sequential index buffer from
            // quadIndices.
            return new BufferBuilder(bytes, VertexFormat.Mode.QUADS, format);
        }

        @Override
        public RenderSystem.AutoStorageIndexBuffer quadIndices() {
            return RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        }

        @Override
        public RenderPipeline.Builder layout(RenderPipeline.Builder b, RenderPipeline base, VertexFormat format) {
            // The format goes in with base's own vertex mode, then copyBindings carries base's
            // bindings onto the builder; the builder is returned as passed so callers can keep
            // chaining.
            WorldOverlay261.copyBindings(base, b.withVertexFormat(format, base.getVertexFormatMode()));
            return b;
        }

        @Override
        public ColorTargetState noColour(ColorTargetState colour) {
            // A write mask of 0 writes no colour channel while the blend function is kept, so a
            // draw with this target changes no colour.
            return new ColorTargetState(colour.blendFunction(), 0);
        }

        /** A pipeline without a depth state uses the default. */
        @Override
        public DepthStencilState depth(RenderPipeline pipeline) {
            DepthStencilState depth = pipeline.getDepthStencilState();
            return depth != null ? depth : DepthStencilState.DEFAULT;
        }

        /**
         * Takes the model-view now, as 26.2's prepared type does, and the type's textures by sampler
         * name from the texture manager; a texture not on the GPU is left unbound.
         */
        @Override
        public GhostGpu.Draw draw(RenderType type, RenderPipeline pipeline, boolean cutout) {
            // Captures the model-view stack at this moment, with a white colour, zero offset and
            // identity matrix, so changes to the stack after draw() don't reach this draw.
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                    RenderSystem.getModelViewStack(), new Vector4f(1f, 1f, 1f, 1f), new Vector3f(), new Matrix4f());
            List<Texture> textures = new ArrayList<>();
            // texturesOf may return null, and then the draw binds no textures at all.
            Map<?, ?> bound = GhostingSubmitCollector261.texturesOf(type);
            if (bound != null) {
                for (Map.Entry<?, ?> e : bound.entrySet()) {
                    // Each value is resolved to a texture location; a null location is skipped
                    // just like a texture that isn't on the GPU.
                    Identifier location = GhostingSubmitCollector261.location(e.getValue());
                    AbstractTexture texture = location == null ? null
                            : Minecraft.getInstance().getTextureManager().getTexture(location);
                    if (texture == null || texture.getTextureView() == null) continue;
                    GpuSampler sampler = texture.getSampler();
                    // As on 26.2, only the first texture of a cutout draw loses its mipmaps.
                    if (pipeline != null && cutout && textures.isEmpty() && sampler != null)
                        sampler = GhostRenderer262.withoutMipmaps(sampler);
                    // Keys are the sampler names the pass binds under; a key that isn't a String
                    // makes this cast throw.
                    textures.add(new Texture((String) e.getKey(), texture.getTextureView(), sampler));
                }
            }
            // With no override pipeline, the render type's own pipeline is used.
            return new Prepared(pipeline != null ? pipeline : type.pipeline(), transforms, textures);
        }

        @Override
        public void drawIndexed(RenderPass pass, GpuBuffer vertices, GpuBuffer indices, IndexType type,
                                int baseVertex, int firstIndex, int indexCount) {
            pass.setVertexBuffer(0, vertices);
            pass.setIndexBuffer(indices, type);
            // Vertex buffer in slot 0 and one instance; baseVertex is added to every index read
            // from indices.
            pass.drawIndexed(baseVertex, firstIndex, indexCount, 1);
        }

        private record Texture(String name, GpuTextureView view, GpuSampler sampler) {}

        private final class Prepared implements GhostGpu.Draw {
            private final RenderPipeline pipeline;
            private final GpuBufferSlice transforms;
            private final List<Texture> textures;

            Prepared(RenderPipeline pipeline, GpuBufferSlice transforms, List<Texture> textures) {
                this.pipeline = pipeline;
                this.transforms = transforms;
                this.textures = textures;
            }

            @Override
            public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, IndexType type,
                                       int baseVertex, int firstIndex, int indexCount) {
                // try-with-resources closes the pass after its single draw, including when the
                // draw throws.
                try (RenderPass pass = open()) {
                    drawIndexed(pass, vertices, indices, type, baseVertex, firstIndex, indexCount);
                }
            }

            /** A pass on the main target, or on the output overrides where they are set. */
            @Override
            public RenderPass open() {
                RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
                // The empty clear values leave colour and depth as the frame already drew them, so
                // ghosts draw over the scene.
                RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "telrario ghost",
                        GhostRenderer262.colourView(target), OptionalInt.empty(), GhostRenderer262.depthView(target),
                        OptionalDouble.empty());
                pass.setPipeline(pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                // The transform captured in draw(), not the model-view as it stands when the pass
                // opens.
                pass.setUniform("DynamicTransforms", transforms);
                // Textures bind in the order texturesOf listed them, each under its sampler name
                // with the sampler chosen in draw().
                for (Texture t : textures) pass.bindTexture(t.name(), t.view(), t.sampler());
                return pass;
            }
        }
    }
}
