package com.brivezo.client.contents;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.telrario.common.render.LevelFrame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The glance: a panel on each container showing the items it wants and a caption, colored
 * by whether its contents are known to differ.
 *
 * <p>Each container gets its own panel, a double chest one panel over both halves. The panel
 * sits on whichever unblocked face best faces the camera.
 */
public final class ContainerGlance {

    private ContainerGlance() {}

    /** Most icons shown on a panel. */
    private static final int MAX_ICONS = 4;

    /** Panels float a whisper off their shell: coplanar quads z-fight. */
    private static final double LIFT = 0.02;

    /** Icon size as a fraction of its grid cell, leaving a gap between icons. */
    private static final float ITEM_FILL = 0.95f;

    /** Fraction of the face's size the panel may use. */
    private static final float FACE_SPAN = 0.95f;

    /** Non-block items are drawn smaller than block items. */
    private static final float FLAT_ITEM_SCALE = 0.85f;

    /** Largest caption scale, in blocks per font pixel. */
    private static final float TEXT_PIXEL = 0.022f;

    /** Breathing room kept on each side of the caption before scaling down. */
    private static final float TEXT_PAD = 0.1f;

    /** Fullbright: day shadow must not eat the glance. */
    private static final int LIGHT = 0xF000F0;

    /** Caption colors. */
    private static final int UNCHECKED = 0xFFB0B0B0;
    private static final int DIFFERS = 0xFFE6C15A;
    /** Caption outline color. */
    private static final int OUTLINE = 0xFF000000;

    /**
     * A published panel: the container's center and size in blocks, its clear faces, the
     * icons to show, its verdict and the blocks it covers.
     */
    record Entry(Vec3 center, float sizeX, float sizeY, float sizeZ,
                 List<Face> faces, List<ItemStack> icons, boolean differs, BlockPos[] blocks) {}

    /**
     * A clear face of the shell: which way it points, how far its plane sits from the center,
     * and a fixed preference added to the viewing-angle score when picking a face.
     */
    private record Face(net.minecraft.core.Direction dir, float offset, float bonus) {}

    /**
     * Replaced wholesale, never mutated. render reads it once into a local, so one frame draws a
     * single consistent list.
     */
    private static volatile List<Entry> entries = List.of();
    /** Every position under some published panel. */
    private static volatile Set<Long> covered = Set.of();

    static void publish(List<Entry> next) {
        Set<Long> positions = new HashSet<>();
        for (Entry entry : next) {
            for (BlockPos block : entry.blocks()) {
                positions.add(block.asLong());
            }
        }
        // List.copyOf keeps a caller's later edits to next out of the published list.
        entries = List.copyOf(next);
        covered = positions;
    }

    /** Drops all panels. */
    public static void clear() {
        entries = List.of();
        covered = Set.of();
    }

    /** The positions under published panels. */
    public static Set<Long> covered() {
        return covered;
    }

    /** Whether a published panel covers this block. */
    public static boolean covers(BlockPos pos) {
        return pos != null && covered.contains(pos.asLong());
    }

    /**
     * One container's panel, with every face that no neighbouring block blocks. Returns null
     * when all faces are blocked.
     */
    static Entry entryFor(Level level, ContainerTargets.Target target, boolean differs) {
        BlockPos[] blocks = target.second() == null
                ? new BlockPos[] { target.first() }
                : new BlockPos[] { target.first(), target.second() };
        // Face preference: top first, then the front, the bottom least.
        BlockState state = level.getBlockState(target.first());
        final boolean chest = state.getBlock() instanceof ChestBlock;
        Direction front = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : null;
        List<Face> faces = new ArrayList<>(6);
        for (Direction dir : Direction.values()) {
            if (faceClear(level, blocks, dir)) {
                // Score is a cosine in [-1, 1] plus this bonus. Example: top seen at cos 0.6
                // scores 0.85 and beats the front at cos 0.7 scoring 0.82. The bottom needs a
                // cosine 0.4 higher than a plain side to win.
                float bonus = dir == Direction.UP ? 0.25f
                        : dir == front ? 0.12f
                        : dir == Direction.DOWN ? -0.4f : 0f;
                // Half the extent along the face's axis: 0.5 for a single block, 1.0 along the
                // long side of a double chest.
                float offset = extent(blocks, dir.getAxis()) / 2f;
                if (chest && dir == Direction.UP) {
                    // From a center at y + 0.5, the chest top plane lands at y + 0.875 (14/16) and
                    // the sides at 0.4375 (1/16 inset). The bottom stays at the block face.
                    offset -= 0.125f;
                } else if (chest && dir != Direction.DOWN) {
                    // Chest sides sit inset from the block's faces.
                    offset -= 0.0625f;
                }
                faces.add(new Face(dir, offset, bonus));
            }
        }
        if (faces.isEmpty()) return null;
        double cx = 0, cy = 0, cz = 0;
        for (BlockPos b : blocks) {
            cx += b.getX() + 0.5;
            cy += b.getY() + 0.5;
            cz += b.getZ() + 0.5;
        }
        // A double chest's center falls on the seam, for example x = 11.0 for halves at x = 10 and
        // x = 11.
        Vec3 center = new Vec3(cx / blocks.length, cy / blocks.length, cz / blocks.length);
        return new Entry(center, extent(blocks, Direction.Axis.X), extent(blocks, Direction.Axis.Y),
                extent(blocks, Direction.Axis.Z), faces, icons(target), differs, blocks);
    }

    /**
     * The icons to show: the most-wanted kinds by total wanted count, one of each, at most
     * {@link #MAX_ICONS}.
     */
    private static List<ItemStack> icons(ContainerTargets.Target target) {
        List<ItemStack> kinds = new ArrayList<>();
        for (ItemStack want : target.wanted().slots()) {
            if (want.isEmpty()) continue;
            ItemStack known = null;
            for (ItemStack kind : kinds) {
                // Matched by item and components, so stacks with different components show as
                // separate icons.
                if (ItemStack.isSameItemSameComponents(kind, want)) {
                    known = kind;
                    break;
                }
            }
            if (known == null) {
                // Copied so the counts summed below never touch the wanted slots.
                kinds.add(want.copy());
            } else {
                known.grow(want.getCount());
            }
        }
        // Example: three slots of 64 stone and one of 16 dirt give stone 192 first. The stable
        // sort keeps ties in slot order.
        kinds.sort((a, b) -> Integer.compare(b.getCount(), a.getCount()));
        List<ItemStack> out = new ArrayList<>(MAX_ICONS);
        for (int i = 0; i < kinds.size() && i < MAX_ICONS; i++) {
            out.add(kinds.get(i).copyWithCount(1));
        }
        return out;
    }

    /**
     * A face is clear when no neighbouring block on that side has a collision shape.
     */
    private static boolean faceClear(Level level, BlockPos[] blocks, Direction dir) {
        for (BlockPos b : blocks) {
            BlockPos np = b.relative(dir);
            // The two halves of a double chest don't block each other.
            if (blocks.length == 2 && (np.equals(blocks[0]) || np.equals(blocks[1]))) continue;
            // Blocks with no collision shape, air for instance, leave the face clear.
            if (!level.getBlockState(np).getCollisionShape(level, np).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static int extent(BlockPos[] blocks, Direction.Axis axis) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (BlockPos b : blocks) {
            int v = b.get(axis);
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // 1 for a single block, 2 along the axis that joins double-chest halves.
        return max - min + 1;
    }

    public static void render(LevelFrame context) {
        List<Entry> list = entries;
        if (list.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || camera.pos == null) return;
        Vec3 cam = camera.pos;
        PoseStack pose = context.poseStack();
        SubmitNodeCollector collector = context.submits();

        for (Entry entry : list) {
            Vec3 c = entry.center();
            Face face = pickFace(entry, cam);
            if (face == null) continue;

            // The face's plane: the shell center plus the face's offset along its normal,
            // lifted slightly off the surface.
            net.minecraft.core.Direction dir = face.dir();
            double off = face.offset() + LIFT;
            double ax = c.x + dir.getStepX() * off;
            double ay = c.y + dir.getStepY() * off;
            double az = c.z + dir.getStepZ() * off;

            // Skip the panel when the camera is behind the face's plane.
            if ((cam.x - ax) * dir.getStepX() + (cam.y - ay) * dir.getStepY()
                    + (cam.z - az) * dir.getStepZ() <= 0) {
                continue;
            }

            pose.pushPose();
            pose.translate(ax - cam.x, ay - cam.y, az - cam.z);
            float areaW, areaH;
            if (dir.getAxis() == net.minecraft.core.Direction.Axis.Y) {
                // Top or bottom face: yaw toward the camera's dominant horizontal axis,
                // then lay the quad flat onto the plane.
                Direction read = cardinalToward(c, cam);
                rotate(pose, Axis.YP.rotationDegrees(yaw(read)));
                rotate(pose, Axis.XP.rotationDegrees(dir == Direction.UP ? -90f : 90f));
                // Panel width and height follow the turned orientation.
                boolean alongX = read.getAxis() == Direction.Axis.Z;
                areaW = alongX ? entry.sizeX() : entry.sizeZ();
                areaH = alongX ? entry.sizeZ() : entry.sizeX();
            } else {
                rotate(pose, Axis.YP.rotationDegrees(yaw(dir)));
                areaW = dir.getAxis() == net.minecraft.core.Direction.Axis.X ? entry.sizeZ() : entry.sizeX();
                areaH = entry.sizeY();
            }
            label(pose, collector, entry.icons(), entry.differs(), areaW, areaH);
            pose.popPose();
        }
    }

    /**
     * One face's worth of panel around the current pose: the icon grid in the top four
     * fifths of the area, the caption in the bottom fifth.
     */
    public static void label(PoseStack pose, SubmitNodeCollector collector,
                             List<ItemStack> icons, boolean differs, float areaW, float areaH) {
        Minecraft mc = Minecraft.getInstance();
        areaW *= FACE_SPAN;
        areaH *= FACE_SPAN;
        // Example: a 1-block face gives 0.95 of area, an icon band 0.76 tall centered 0.095 above
        // the middle, and a caption band 0.19 tall centered 0.38 below it.
        float itemsBand = areaH * 4f / 5f;
        float textBand = areaH / 5f;
        float top = areaH / 2f;
        grid(pose, collector, mc, icons, top - itemsBand / 2f, areaW, itemsBand);
        caption(pose, collector, mc.font, Component.translatable("buildprint.glance.wanted").getString(),
                differs ? DIFFERS : UNCHECKED, -top + textBand / 2f, areaW, textBand);
    }

    /** Uniform square cells in a near-square grid, row-major, centered on {@code centerY}
     * and drawn with the same item path as item frames. */
    private static void grid(PoseStack pose, SubmitNodeCollector collector, Minecraft mc,
                             List<ItemStack> icons, float centerY, float bandW, float bandH) {
        int n = icons.size();
        if (n == 0) return;
        // One icon gives 1x1, two give 2x1, and three or four give 2x2, with any empty cells at
        // the bottom right.
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (int) Math.ceil((double) n / cols);
        // Cells stay square, so the tighter of width and height decides their size.
        float cell = Math.min(bandW / cols, bandH / rows);
        float x0 = -(cols - 1) / 2f * cell;
        float yTop = centerY + (rows - 1) / 2f * cell;
        ItemModelResolver models = mc.getItemModelResolver();
        for (int i = 0; i < n; i++) {
            ItemStack stack = icons.get(i);
            float s = cell * ITEM_FILL * (stack.getItem() instanceof BlockItem ? 1f : FLAT_ITEM_SCALE);
            pose.pushPose();
            pose.translate(x0 + (i % cols) * cell, yTop - (i / cols) * cell, 0.0);
            rotate(pose, Axis.YP.rotationDegrees(180f));
            pose.scale(s, s, s);
            ItemStackRenderState state = new ItemStackRenderState();
            models.updateForTopItem(state, stack, ItemDisplayContext.FIXED, mc.level, null, 0);
            state.submit(pose, collector, LIGHT, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /**
     * Centered in the band, scaled so the text fits it, clamped to {@link #TEXT_PIXEL}
     * for short words.
     */
    private static void caption(PoseStack pose, SubmitNodeCollector collector, Font font,
                                String text, int color, float centerY, float bandW, float bandH) {
        // Floored at 1 so empty text can't divide by zero.
        int w = Math.max(1, font.width(text));
        // Example: text 100 px wide in a 0.95-wide band with a 9-pixel line gives min(0.022,
        // 0.0075, 0.021) = 0.0075. Width decides.
        float scale = Math.min(TEXT_PIXEL,
                Math.min((bandW - 2 * TEXT_PAD) / w, bandH / font.lineHeight));
        pose.pushPose();
        pose.translate(0.0, centerY, 0.0);
        // Y is flipped because font coordinates grow downward.
        pose.scale(scale, -scale, scale);
        collector.submitText(pose, -w / 2f, -font.lineHeight / 2f,
                Component.literal(text).getVisualOrderText(), false,
                Font.DisplayMode.POLYGON_OFFSET, LIGHT, color, 0, OUTLINE);
        pose.popPose();
    }

    /** Best-scoring face wins: how squarely it faces the camera plus its bonus. */
    private static Face pickFace(Entry entry, Vec3 cam) {
        Vec3 c = entry.center();
        Face best = null;
        // Any real score beats this. Faces the camera is behind are passed over, so this may
        // yield null.
        double bestScore = -Double.MAX_VALUE;
        for (Face f : entry.faces()) {
            net.minecraft.core.Direction d = f.dir();
            double sx = cam.x - (c.x + d.getStepX() * (f.offset() + LIFT));
            double sy = cam.y - (c.y + d.getStepY() * (f.offset() + LIFT));
            double sz = cam.z - (c.z + d.getStepZ() * (f.offset() + LIFT));
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // With the camera on the face's center, the direction is undefined, so the face is
            // passed over, as render would skip it.
            double dot = len < 1e-6 ? 0 : (sx * d.getStepX() + sy * d.getStepY() + sz * d.getStepZ()) / len;
            if (dot <= 0) continue;
            double score = dot + f.bonus();
            if (score > bestScore) {
                bestScore = score;
                best = f;
            }
        }
        return best;
    }

    /** Where to point the flat quad horizontally: the dominant camera axis, full stop. */
    private static Direction cardinalToward(Vec3 center, Vec3 cam) {
        double dx = cam.x - center.x;
        double dz = cam.z - center.z;
        // On a tie the X axis wins, so a camera on a diagonal reads east or west.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Yaw in degrees that turns a panel to face {@code dir}. */
    private static float yaw(net.minecraft.core.Direction dir) {
        return switch (dir) {
            case NORTH -> 180;
            case EAST -> 90;
            case SOUTH -> 0;
            case WEST -> 270;
            // UP and DOWN never reach here from render. Flat faces are yawed by cardinalToward's
            // result.
            default -> 0;
        };
    }

    // Rotates the pose and its normal matrix together.
    private static void rotate(PoseStack pose, Quaternionf rotation) {
        // Rotating only the pose would leave normals pointing the old way and light the quad
        // wrongly.
        pose.last().pose().rotate(rotation);
        pose.last().normal().rotate(rotation);
    }
}
