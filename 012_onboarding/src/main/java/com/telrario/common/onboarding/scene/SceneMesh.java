package com.telrario.common.onboarding.scene;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Builds a {@link ScenePipState}'s blocks and overlay shapes into vertices on the CPU.
 *
 * <p>Faces hidden between touching solid unit blocks are culled, so a solid wall costs far fewer
 * quads than {@code blocks * 6}.
 *
 * <p>Quads get their model texture, the tint from {@link SceneModels}, and a fixed directional
 * shade per face.
 */
public final class SceneMesh {
    /**
     * Packed light at full block and sky level, so faces ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final Direction[] DIRS = Direction.values();
    private static final int D = 1, U = 2, N = 4, S = 8, W = 16, E = 32;

    /** Geometry and camera for one PIP frame, shared by every layer of the scene. */
    public record Frame(Matrix4f view, List<SceneBlock> solid, List<SceneBlock> seeThrough,
                        Map<Cell, SceneBlock> cells, SceneShapes shapes, float onTopZ) {}

    /** A unit block's position, split by see-through so each kind only hides its own kind. */
    public record Cell(float x, float y, float z, boolean seeThrough) {}

    private final Map<BlockState, BakedQuad[][]> quads = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private final PoseStack ps = new PoseStack();

    /**
     * Resolve the scene into a camera and block list once a frame, so the opaque and see-through
     * passes draw the same state.
     *
     * <p>See-through blocks are sorted back-to-front for this camera, so a stack reads as depth
     * rather than as a smear.
     */
    public Frame frame(ScenePipState state) {
        // Drawn into its own panel, so the panel offset below is zero.
        return frame(state, state);
    }

    public Frame frame(ScenePipState state, ScenePipState into) {
        List<SceneBlock> blocks = state.blocks();
        float[] f = state.frame();
        // No blocks or no bounds gives null, and callers must skip drawing.
        if (blocks == null || blocks.isEmpty() || f == null) return null;

        Minecraft mc = Minecraft.getInstance();
        double guiScale = mc.getWindow().getGuiScale();
        // Panel size in physical pixels. A 100-unit panel at GUI scale 2 is 200.
        float w = (float) ((state.x1() - state.x0()) * guiScale);
        float h = (float) ((state.y1() - state.y0()) * guiScale);

        // f holds the scene bounds: min x, y, z in 0-2 and max x, y, z in 3-5.
        float ew = f[3] - f[0], eh = f[4] - f[1], el = f[5] - f[2];
        float cx = (f[0] + f[3]) / 2f, cy = (f[1] + f[4]) / 2f, cz = (f[2] + f[5]) / 2f;

        // Fit the scene's horizontal diagonal and its projected height into the panel.
        float horizontal = (float) Math.sqrt((double) ew * ew + (double) el * el);
        // The max(1, ...) floors keep tiny or flat scenes from dividing by near zero. Anything
        // under one block across is fitted as if one block wide.
        float fitW = w / Math.max(1f, horizontal);
        // Projected height is estimated as most of the height plus part of the horizontal
        // diagonal, to cover the top face seen at a pitch. For a 4x4x4 scene the diagonal is 5.66
        // and the divisor is 3.8 + 2.55 = 6.35.
        float fitH = h / Math.max(1f, eh * 0.95f + horizontal * 0.45f);
        // The 0.92 factor leaves a margin around the scene before zoom is applied.
        float fit = Math.min(fitW, fitH) * 0.92f * state.zoom();

        // Offset of this scene's panel from the one it is drawn into, in pixels.
        float ox = (float) ((state.x0() - into.x0()) * guiScale);
        float oy = (float) ((state.y0() - into.y0()) * guiScale);

        // JOML post-multiplies, so points go through these steps last-to-first. The scene centre
        // moves to the origin, then yaw, then pitch, then scaling with Y negated because screen y
        // grows downward, then the move to the panel centre.
        Matrix4f view = new Matrix4f()
                .translate(ox + w / 2f, oy + h / 2f, 0)
                .scale(fit, -fit, fit)
                .rotateX((float) Math.toRadians(state.pitch()))
                .rotateY((float) Math.toRadians(state.yaw()))
                .translate(-cx, -cy, -cz);

        Map<Cell, SceneBlock> cells = new HashMap<>();
        List<SceneBlock> solid = new ArrayList<>();
        List<SceneBlock> seeThrough = new ArrayList<>();
        for (SceneBlock b : blocks) {
            if (b.state() == null || b.state().isAir()) continue;
            // Keyed by exact float coordinates. A later unit block in the same cell and kind
            // replaces the earlier one for culling, but both are still drawn.
            if (b.unit()) cells.put(new Cell(b.x(), b.y(), b.z(), b.seeThrough()), b);
            (b.seeThrough() ? seeThrough : solid).add(b);
        }

        // Farthest first: +z is toward the camera here, so further away is -z.
        Vector3f tmp = new Vector3f();
        // Sort key is the view-space z of each block's centre, ascending. Blocks sharing a centre
        // keep their list order.
        seeThrough.sort(java.util.Comparator.comparingDouble(b ->
                view.transformPosition(tmp.set(b.x() + b.sx() / 2f, b.y() + b.sy() / 2f, b.z() + b.sz() / 2f)).z));

        // In front of every block of the scene, so overlays pinned on top read over it; capped at 990.
        float onTopZ = Math.min(990f, fit * (horizontal + eh) + 1f);

        SceneShapes shapes = state.shapes() == null ? SceneShapes.NONE : state.shapes();
        return new Frame(view, solid, seeThrough, cells, shapes, onTopZ);
    }

    /**
     * Append the frame's solid or see-through blocks to {@code consumer}.
     *
     * <p>In the see-through pass, recoloured blocks also get their tint wash.
     */
    public void emit(com.mojang.blaze3d.vertex.VertexConsumer consumer, Frame frame, boolean seeThrough) {
        Minecraft mc = Minecraft.getInstance();
        if (seeThrough) {
            // Recoloured solids: only their wash is drawn here; the opaque pass draws their faces.
            for (SceneBlock b : frame.solid()) {
                // Faces are off and only the wash is on.
                if (recoloured(b)) emitBlock(mc, consumer, frame, b, false, true);
            }
        }
        for (SceneBlock b : seeThrough ? frame.seeThrough() : frame.solid()) {
            // The opaque pass never draws a wash. The see-through pass draws it only for
            // recoloured blocks.
            emitBlock(mc, consumer, frame, b, true, seeThrough && recoloured(b));
        }
    }

    /** Whether the block gets a tint wash layered over its faces. */
    private static boolean recoloured(SceneBlock b) {
        // A RECOLOUR block with tint 0 gets no wash at all.
        return (b.flags() & SceneBlock.RECOLOUR) != 0 && b.tint() > 0f;
    }

    private void emitBlock(Minecraft mc, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                           Frame frame, SceneBlock b, boolean faces, boolean layer) {
        // The pose stack only holds this matrix. SceneModels.put reads the same pose, so m must be
        // set before any quad is emitted.
        Matrix4f m = ps.last().pose();
        BakedQuad[][] byDir = quadsFor(mc, b.state());
        m.set(frame.view()).translate(b.x(), b.y(), b.z());
        if (!b.unit()) m.scale(b.sx(), b.sy(), b.sz());

        boolean recolour = (b.flags() & SceneBlock.RECOLOUR) != 0;
        // Indices 0-5 follow Direction ordinal. The quad table must therefore have seven rows.
        for (int d = 0; d < 7; d++) {
            // Index 6 holds the quads without a cull face; those are never culled.
            if (d < 6 && b.unit() && hidden(b, DIRS[d], frame.cells())) continue;
            for (BakedQuad q : byDir[d]) {
                int rgb = SceneModels.tint(mc, b.state(), q);
                // Recoloured blocks keep the model colour here and get the wash instead.
                if (b.tint() > 0f && !recolour) rgb = lerp(rgb, b.tintRgb(), b.tint());
                // A flat block skips the directional shade, so it draws its own colour exactly.
                if ((b.flags() & SceneBlock.FLAT) == 0) rgb = shade(rgb, SceneModels.direction(q));
                // Alpha must stay within 0-255, or it spills past the top byte.
                if (faces) SceneModels.put(consumer, ps.last(), q, (b.alpha() << 24) | rgb, FULL_BRIGHT);
                // Then the same quad again, just outside the face, as a wash of the tint colour.
                if (layer) tintLayer(mc, consumer, m, q, rgb, b);
            }
        }
    }

    /**
     * Draw {@code q} a whisker outside the model as a wash of the block's tint colour, matched to
     * the luminance the face itself draws at, on a texel of the snow-block sprite.
     */
    private void tintLayer(Minecraft mc, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                           Matrix4f m, BakedQuad q, int vertexRgb, SceneBlock b) {
        // Emitted one corner at a time, reusing the model's own geometry.
        int avg = averageOf(mc, SceneModels.sprite(q));
        // A texel times the vertex colour is what the face draws - average per channel.
        float cr = ((avg >> 16) & 0xFF) / 255f * ((vertexRgb >> 16) & 0xFF) / 255f;
        float cg = ((avg >> 8) & 0xFF) / 255f * ((vertexRgb >> 8) & 0xFF) / 255f;
        float cb = (avg & 0xFF) / 255f * (vertexRgb & 0xFF) / 255f;
        // Match the face's luminance but take the target's hue.
        int t = b.tintRgb();
        float tr = ((t >> 16) & 0xFF) / 255f, tg = ((t >> 8) & 0xFF) / 255f, tb = (t & 0xFF) / 255f;
        // Ratio of the face's luminance to the target's, using Rec. 601 weights. The 0.05 floor
        // stops a black target blowing it up. For example, a face at 0.4 and a target at 0.8 gives
        // k = 0.5, so the target's channels are halved.
        float k = (0.299f * cr + 0.587f * cg + 0.114f * cb)
                / Math.max(0.05f, 0.299f * tr + 0.587f * tg + 0.114f * tb);

        // Divide out the white texel's own colour so the result lands on the wanted one.
        if (white == null) white = whiteTexel(mc);
        WhiteTexel wt = white;
        int wc = wt.rgb;
        int r = channel(tr * k, (wc >> 16) & 0xFF);
        int g = channel(tg * k, (wc >> 8) & 0xFF);
        int bl = channel(tb * k, wc & 0xFF);
        // The wash fades with the block's alpha and tint strength.
        int alpha = Math.round(b.alpha() * Math.max(0f, Math.min(1f, b.tint())));
        int argb = (alpha << 24) | (r << 16) | (g << 8) | bl;
        net.minecraft.core.Direction dir = SceneModels.direction(q);
        // The push is applied along the face normal in model space. Through m it grows with a
        // scaled block's size.
        float push = 0.002f;
        float nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        for (int v = 0; v < 4; v++) {
            org.joml.Vector3fc p = SceneModels.position(q, v);
            m.transformPosition(tmpPos.set(p.x() + nx * push, p.y() + ny * push, p.z() + nz * push));
            // All four corners sample the same centre texel, so the wash is one flat colour.
            consumer.addVertex(tmpPos.x, tmpPos.y, tmpPos.z, argb, wt.u, wt.v, 0, FULL_BRIGHT, nx, ny, nz);
        }
    }

    /** A channel that lands on {@code want} once the sheet's own pixel is multiplied through. */
    private static int channel(float want, int texel) {
        // Pre-divides by the sheet pixel so the multiply lands on want. For want 0.5 and texel 200
        // this gives 163, and 163 * 200 / 255 is about 128. A dark texel clamps at 255, and a
        // texel of 0 is treated as 1.
        return Math.round(Math.min(1f, Math.min(1f, want) * 255f / Math.max(1, texel)) * 255f);
    }

    private final org.joml.Vector3f tmpPos = new org.joml.Vector3f();
    private final java.util.Map<net.minecraft.resources.Identifier, Integer> averages = new java.util.HashMap<>();

    /**
     * The snow-block sprite: the U/V of its centre texel and its average colour - the neutral base
     * of the tint wash.
     */
    private WhiteTexel white;

    private WhiteTexel whiteTexel(Minecraft mc) {
        // The first quad in any direction is used. If the model has none, UV (0,0) with a white
        // colour is used.
        BakedQuad[][] snow = quadsFor(mc,
                net.minecraft.world.level.block.Blocks.SNOW_BLOCK.defaultBlockState());
        for (BakedQuad[] qs : snow) {
            for (BakedQuad q : qs) {
                TextureAtlasSprite sprite = SceneModels.sprite(q);
                return new WhiteTexel(sprite.getU(0.5f), sprite.getV(0.5f), averageOf(mc, sprite));
            }
        }
        return new WhiteTexel(0f, 0f, 0xFFFFFF);
    }

    private record WhiteTexel(float u, float v, int rgb) {}

    /** A sprite's average colour, from its own pixels. Read once, then remembered. */
    private int averageOf(Minecraft mc, TextureAtlasSprite sprite) {
        // Cached per sprite name, fallback results included. A failed read is only retried after
        // clear().
        net.minecraft.resources.Identifier name = sprite.contents().name();
        return averages.computeIfAbsent(name, n -> {
            net.minecraft.resources.Identifier file = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                            n.getNamespace(), "textures/" + n.getPath() + ".png");
            try (java.io.InputStream in = mc.getResourceManager().getResourceOrThrow(file).open();
                 com.mojang.blaze3d.platform.NativeImage img =
                         com.mojang.blaze3d.platform.NativeImage.read(in)) {
                // Animated sprites read only their first frame.
                int w = img.getWidth(), h = Math.min(img.getHeight(), w);
                // Long sums so large textures cannot overflow.
                long r = 0, g = 0, b = 0, count = 0;
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                    int c = com.telrario.common.ui.VanillaCalls.pixel(img, x, y);
                    int a = c >>> 24;
                    if (a < 16) continue;               // skip near-transparent pixels
                    r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; count++;
                }
                // A fully transparent sprite averages to mid grey.
                if (count == 0) return 0x808080;
                return (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
            } catch (Exception e) {
                // A missing or unreadable file averages to mid grey.
                return 0x808080;
            }
        });
    }

    /** Draw the frame's overlay boxes and lines: those keeping their depth first, then those on top. */
    public void emitShapes(com.mojang.blaze3d.vertex.VertexConsumer consumer, Frame frame) {
        SceneShapes shapes = frame.shapes();
        if (shapes.isEmpty()) return;

        // Pass 0 draws shapes that keep their depth, pass 1 those pinned on top.
        for (int pass = 0; pass < 2; pass++) {
            boolean onTop = pass == 1;
            for (SceneBox b : shapes.boxes()) if (b.onTop() == onTop) box(consumer, frame, b);
            for (SceneLine l : shapes.lines()) {
                // Fully transparent lines are skipped.
                if (l.onTop() == onTop && (l.argb() >>> 24) != 0)
                    line(consumer, frame, l.x0(), l.y0(), l.z0(), l.x1(), l.y1(), l.z1(),
                            l.argb(), l.width(), onTop);
            }
        }
    }

    private void box(com.mojang.blaze3d.vertex.VertexConsumer vc, Frame frame, SceneBox b) {
        // Face bits: 1 down, 2 up, 4 north, 8 south, 16 west, 32 east.
        int faces = b.faces();
        // A zero mask draws neither fill nor outline. A mask of -1 has every bit set.
        if (faces == 0) return;
        float x0 = b.minX(), y0 = b.minY(), z0 = b.minZ(), x1 = b.maxX(), y1 = b.maxY(), z1 = b.maxZ();
        boolean top = b.onTop();

        int c = b.fillArgb();
        // Zero fill alpha skips only the fill; the outline is still drawn.
        if ((c >>> 24) != 0) {
            if ((faces & N) != 0) face(vc, frame, top, c, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);  // -z north
            if ((faces & S) != 0) face(vc, frame, top, c, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);  // +z south
            if ((faces & D) != 0) face(vc, frame, top, c, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);  // -y bottom
            if ((faces & U) != 0) face(vc, frame, top, c, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);  // +y top
            if ((faces & W) != 0) face(vc, frame, top, c, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);  // -x west
            if ((faces & E) != 0) face(vc, frame, top, c, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);  // +x east
        }

        c = b.outlineArgb();
        if ((c >>> 24) == 0) return;
        float w = b.width();
        // Each edge is drawn when either of the two faces it bounds is drawn.
        if ((faces & 0x05) != 0) line(vc, frame, x0, y0, z0, x1, y0, z0, c, w, top);
        if ((faces & 0x06) != 0) line(vc, frame, x0, y1, z0, x1, y1, z0, c, w, top);
        if ((faces & 0x09) != 0) line(vc, frame, x0, y0, z1, x1, y0, z1, c, w, top);
        if ((faces & 0x0A) != 0) line(vc, frame, x0, y1, z1, x1, y1, z1, c, w, top);
        if ((faces & 0x14) != 0) line(vc, frame, x0, y0, z0, x0, y1, z0, c, w, top);
        if ((faces & 0x24) != 0) line(vc, frame, x1, y0, z0, x1, y1, z0, c, w, top);
        if ((faces & 0x18) != 0) line(vc, frame, x0, y0, z1, x0, y1, z1, c, w, top);
        if ((faces & 0x28) != 0) line(vc, frame, x1, y0, z1, x1, y1, z1, c, w, top);
        if ((faces & 0x11) != 0) line(vc, frame, x0, y0, z0, x0, y0, z1, c, w, top);
        if ((faces & 0x21) != 0) line(vc, frame, x1, y0, z0, x1, y0, z1, c, w, top);
        if ((faces & 0x12) != 0) line(vc, frame, x0, y1, z0, x0, y1, z1, c, w, top);
        if ((faces & 0x22) != 0) line(vc, frame, x1, y1, z0, x1, y1, z1, c, w, top);
    }

    // Reused scratch, so drawing a box allocates nothing.
    private final org.joml.Vector3f pa = new org.joml.Vector3f(), pb = new org.joml.Vector3f(),
            pc = new org.joml.Vector3f(), pd = new org.joml.Vector3f();

    private void face(com.mojang.blaze3d.vertex.VertexConsumer vc, Frame frame, boolean onTop,
                      int argb, float ax, float ay, float az, float bx, float by, float bz,
                      float cx, float cy, float cz, float dx, float dy, float dz) {
        org.joml.Matrix4f v = frame.view();
        v.transformPosition(this.pa.set(ax, ay, az));
        v.transformPosition(this.pb.set(bx, by, bz));
        v.transformPosition(this.pc.set(cx, cy, cz));
        v.transformPosition(this.pd.set(dx, dy, dz));
        // Pinned faces are flattened onto the shared on-top depth.
        if (onTop) this.pa.z = this.pb.z = this.pc.z = this.pd.z = frame.onTopZ();
        vc.addVertex(this.pa.x, this.pa.y, this.pa.z).setColor(argb);
        vc.addVertex(this.pb.x, this.pb.y, this.pb.z).setColor(argb);
        vc.addVertex(this.pc.x, this.pc.y, this.pc.z).setColor(argb);
        vc.addVertex(this.pd.x, this.pd.y, this.pd.z).setColor(argb);
    }

    /** A quad along the segment, {@code width} wide on screen, half either side. */
    private void line(com.mojang.blaze3d.vertex.VertexConsumer vc, Frame frame,
                      float ax, float ay, float az, float bx, float by, float bz,
                      int argb, float width, boolean onTop) {
        org.joml.Matrix4f v = frame.view();
        v.transformPosition(pa.set(ax, ay, az));
        v.transformPosition(pb.set(bx, by, bz));
        float dx = pb.x - pa.x, dy = pb.y - pa.y;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A segment that projects to almost a point, such as one pointing at the camera, has no
        // direction to widen along.
        if (len < 0.001f) return;

        // The view already works in pixels, so width is in pixels.
        float ox = -dy / len * width / 2f, oy = dx / len * width / 2f;
        // Ordinary lines keep their depth, nudged forward, so blocks in front can hide them.
        // Lines on top are pinned in front of the whole scene.
        float za = onTop ? frame.onTopZ() : pa.z + 1f;
        float zb = onTop ? frame.onTopZ() : pb.z + 1f;
        vc.addVertex(pa.x + ox, pa.y + oy, za).setColor(argb);
        vc.addVertex(pa.x - ox, pa.y - oy, za).setColor(argb);
        vc.addVertex(pb.x - ox, pb.y - oy, zb).setColor(argb);
        vc.addVertex(pb.x + ox, pb.y + oy, zb).setColor(argb);
    }

    /** Forget cached quads, sprite averages and the white texel. */
    public void clear() {
        quads.clear();
        averages.clear();
        white = null;
    }

    /** A unit-cube face is hidden when the neighbouring cell holds a block and both render solid. */
    private static boolean hidden(SceneBlock b, Direction d, Map<Cell, SceneBlock> cells) {
        // Only neighbours of the same see-through kind are looked up.
        SceneBlock n = cells.get(new Cell(b.x() + d.getStepX(), b.y() + d.getStepY(), b.z() + d.getStepZ(), b.seeThrough()));
        // Both blocks must render solid; otherwise the face stays.
        return n != null && n.state().isSolidRender() && b.state().isSolidRender();
    }

    private BakedQuad[][] quadsFor(Minecraft mc, BlockState state) {
        return quads.computeIfAbsent(state, s -> SceneModels.quads(mc, s, random));
    }

    /** Linear blend between two packed RGBs at strength {@code t}. */
    private static int lerp(int rgb, int to, float t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Channels truncate toward zero. At t = 1 the result is exactly the target colour.
        r += (int) ((((to >> 16) & 0xFF) - r) * t);
        g += (int) ((((to >> 8) & 0xFF) - g) * t);
        b += (int) (((to & 0xFF) - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** A lit cube's face shading, baked into the vertex colour. */
    private static int shade(int rgb, Direction d) {
        float k = switch (d) {
            case UP -> 1f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
            // Quads with no direction draw unshaded.
            case null -> 1f;
        };
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * A mask of the directions (bit {@code 1 << ordinal}) whose normals point toward +z once
     * rotated by {@code yaw}/{@code pitch} with the view's Y flip.
     */
    static int facing(float yaw, float pitch) {
        // Same rotation and Y flip as the view, without translation or scale. Ordinal bits match
        // the SceneBox face bits: down 1, up 2, north 4, south 8, west 16, east 32.
        org.joml.Matrix4f rot = new org.joml.Matrix4f()
                .scale(1f, -1f, 1f)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw));
        org.joml.Vector3f n = new org.joml.Vector3f();
        int f = 0;
        for (Direction d : DIRS) {
            // The small threshold leaves out faces seen edge-on.
            if (rot.transformDirection(n.set(d.getStepX(), d.getStepY(), d.getStepZ())).z > 1e-4f) {
                f |= 1 << d.ordinal();
            }
        }
        return f;
    }
}
