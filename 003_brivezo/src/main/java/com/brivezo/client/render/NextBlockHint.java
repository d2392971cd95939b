package com.brivezo.client.render;

import com.brivezo.client.assist.HintRules;
import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffScanner;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldLines;
import com.telrario.common.render.WorldRender;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Framework-side adapter for {@link NextBlockPlanner}: draws its target as the shared
 * {@link WorldBoxes} pulsing hint + beam + the XRAY screen-space label.
 */
public final class NextBlockHint {

    /** A recognizable set to pick from, so a hint stands apart from whatever it focuses on. */
    private static final int[] HINT_CHOICES = {0x7CFF3A, 0x33E6FF, 0xFFFFFF};

    /** Minimum distance the hint keeps from BuildPrint's other overlay colors.*/
    private static final double HINT_APART = 100.0;

    /** A translucent backing plate so the label reads cleanly over any terrain or sky. */
    private static final int TAG_PLATE = 0x99000000;

    /** The label is only drawn while the camera is within this distance (blocks) of the target. */
    private static final double LABEL_MAX_DIST = 12.0; // blocks
    private static final float LABEL_SCALE = 0.6F;      // shrink text for a smaller readout

    /**
     * Written by captureFrame at frame start and read once each into locals by renderHud. The
     * matrix holds only the view rotation, so points must be made camera-relative before they are
     * transformed.
     */
    private static volatile Matrix4f viewProj;
    private static volatile Vec3 cameraPos;

    /** Owner id for the box provider, the mute hook and the beam lines. */
    private static final String OWNER = "buildprint_hint";

    private NextBlockHint() {
    }

    /** Registers the hint's box provider and its mute hook with the framework. */
    public static void register() {
        // Both hooks are keyed by OWNER, the same owner the beam lines in boxes() use.
        WorldRender.mute(OWNER, OverlayMute::marksMuted);
        WorldBoxes.provider(OWNER, NextBlockHint::boxes);
    }

    /** The pulsing box around the planner's target (plus its beam), drawn through walls when the
     * look is XRAY. Empty, with the beam cleared, when there is no target or no look. */
    private static List<WorldBoxes.Box> boxes() {
        NextBlockPlanner.Hint h = ConfigManager.get().highlightNextBlock
                ? NextBlockPlanner.target() : null;
        Minecraft mc = Minecraft.getInstance();
        if (h == null || mc.level == null) {
            // The beam is only set further down, so every early return clears it to keep it in
            // step with the box.
            WorldLines.clear(OWNER);
            return List.of();
        }
        BlockPos t = h.pos();
        HintRules.Look look = look(mc, t);
        if (look == HintRules.Look.NONE) {
            WorldLines.clear(OWNER);
            return List.of();
        }
        boolean xray = look == HintRules.Look.XRAY;
        int rgb = hintRgb();

        // Game time plus the partial tick keeps the pulse smooth between 20 Hz ticks; sin(phase ×
        // 0.2) repeats every 2π / 0.2 ≈ 31.4 ticks.
        float phase = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float pulse = 0.5F + 0.5F * Mth.sin(phase * 0.2F);      // ~1.5s cycle
        int alpha = 0x82 + (int) (pulse * 0x7D);                 // 130..255
        // rgb is 24-bit, so OR-ing the alpha into the top byte cannot overlap it.
        int color = (alpha << 24) | rgb;
        // Line width follows the pulse, from 4 at its low to 6 at its peak.
        float thickness = 4.0F + pulse * 2.0F;

        // Grown by 0.01 on every side so the box sits just outside the block's faces rather than
        // on them.
        AABB box = new AABB(t.getX() - 0.01, t.getY() - 0.01, t.getZ() - 0.01,
                t.getX() + 1.01, t.getY() + 1.01, t.getZ() + 1.01);
        double cx = t.getX() + 0.5, cz = t.getZ() + 0.5;
        // Vertical beam through the target's column, from the level's min to its max height,
        // at half the box's alpha.
        int beam = ((alpha / 2) << 24) | rgb;
        // With the box alpha at 130..255, the beam's alpha runs 65..127.
        WorldLines.set(OWNER, "beam",
                List.of(new Vec3(cx, mc.level.getMinY(), cz), new Vec3(cx, mc.level.getMaxY(), cz)),
                false, beam, 6F, xray);
        return List.of(new WorldBoxes.Box(box, color, thickness, 0, xray));
    }

    /** Look from the eye's nearest distance to the bounds of the visible schematics (in this
     * dimension) that contain the target. */
    private static HintRules.Look look(Minecraft mc, BlockPos t) {
        if (mc.player == null) return HintRules.Look.NONE;
        String dim = mc.level.dimension().identifier().toString();
        double near = Double.MAX_VALUE;
        for (LoadedSchematic s : SchematicManager.all()) {
            // && binds tighter than ||, so a schematic with a null dimension counts in every
            // dimension.
            if (!s.isVisible() || s.dimension() != null && !s.dimension().equals(dim)) continue;
            DiffScanner.WorldBounds b = DiffScanner.worldBounds(s);
            if (!b.contains(t.getX(), t.getY(), t.getZ())) continue;
            near = Math.min(near, HintRules.outside(mc.player.getX(), mc.player.getEyeY(),
                    mc.player.getZ(), b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()));
        }
        // When no visible schematic here contains the target, near is still Double.MAX_VALUE at
        // this point.
        return HintRules.look(near);
    }

    /** The hint's resolved (opaque, RGB) color per the config plumbing — a saved custom color
     * wins; otherwise the far-apart auto pick. */
    private static int hintRgb() {
        return rgb(ConfigManager.get());
    }

    /** The hint color for {@code cfg}: the custom color when set, otherwise the automatic one. */
    public static int rgb(BuildprintConfig cfg) {
        // Any negative value means no custom color was saved.
        return cfg.nextBlockColor >= 0 ? cfg.nextBlockColor : automaticRgb(cfg);
    }

    /** The automatically-chosen color, picked away from the other overlay colors. */
    public static int automaticRgb(BuildprintConfig cfg) {
        return hintRgb(cfg.missingOutlineColor, cfg.ghostTintColor,
                cfg.statusColorWrongState, cfg.statusColorWrongBlock, cfg.statusColorExtra);
    }

    /** The first candidate at least {@link #HINT_APART} from every color in {@code around};
     * otherwise the candidate whose nearest color in {@code around} is farthest away. */
    static int hintRgb(int... around) {
        // Worked example: against 0x00FF00, 0x7CFF3A is sqrt(124² + 0² + 58²) ≈ 137 apart, which
        // clears 100, so it is returned at once. With no colors in around, nearest stays
        // Double.MAX_VALUE and the first candidate wins. On a tie the earlier candidate is kept.
        int best = HINT_CHOICES[0];
        // Below any real distance, so the first candidate always becomes best.
        double farthest = -1;
        for (int c : HINT_CHOICES) {
            double nearest = Double.MAX_VALUE;
            for (int a : around) nearest = Math.min(nearest, distance(c, a));
            if (nearest >= HINT_APART) return c;
            if (nearest > farthest) {
                farthest = nearest;
                best = c;
            }
        }
        return best;
    }

    /**
     * Euclidean distance over the low 24 RGB bits; alpha is ignored. Black to white is about
     * 441.7.
     */
    private static double distance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }


    /** Capture the projection at frame start. */
    public static void captureFrame(LevelFrame context) {
        CameraRenderState c = context.levelState().cameraRenderState;
        // Clearing viewProj is enough to stop the label; cameraPos keeps its last value.
        if (c == null || c.pos == null || c.projectionMatrix == null || c.viewRotationMatrix == null) {
            viewProj = null;
            return;
        }
        // The projection is copied before multiplying, so the camera state is left unchanged; the
        // product is projection × view rotation.
        viewProj = new Matrix4f(c.projectionMatrix).mul(c.viewRotationMatrix);
        cameraPos = c.pos;
    }

    /** The XRAY label — drawn in screen space at the target's projected position:
     * <pre>
     *   ▎ ▦  Andesite Wall
     *        ↳ needs support
     * </pre>
     * Only while the look is XRAY, the target is close and it projects onto the screen. */
    public static void renderHud(Gfx ctx) {
        if (OverlayMute.marksMuted()) return;
        BuildprintConfig cfg = ConfigManager.get();
        if (!cfg.highlightNextBlock) return;
        NextBlockPlanner.Hint h = NextBlockPlanner.target();
        Matrix4f vp = viewProj;
        Vec3 cam = cameraPos;
        if (h == null || vp == null || cam == null) return;
        BlockPos t = h.pos();
        // Same rule as the box: the label appears only while the box is drawn through walls.
        if (look(Minecraft.getInstance(), t) != HintRules.Look.XRAY) return;
        double px = t.getX() + 0.5, py = t.getY() + 0.5, pz = t.getZ() + 0.5;
        // The squared compare avoids a sqrt: within 12 blocks means distance² ≤ 144.
        if (cam.distanceToSqr(px, py, pz) > LABEL_MAX_DIST * LABEL_MAX_DIST) return;
        // Clip space (x,y projected; w>0 means in front of the camera).
        Vector4f clip = new Vector4f((float) (px - cam.x), (float) (py - cam.y), (float) (pz - cam.z), 1F);
        vp.transform(clip);
        // A w at or near zero means the point is behind or level with the eye; dividing by it
        // would mirror the position or blow it up.
        if (clip.w <= 1.0e-4F) return;
        float ndcX = clip.x / clip.w, ndcY = clip.y / clip.w;
        if (ndcX < -1F || ndcX > 1F || ndcY < -1F || ndcY > 1F) return;      // off-screen

        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        // Example: ndcX 0 lands at sw / 2; ndcY 1 maps to y 0, the top edge.
        float cxp = (ndcX * 0.5F + 0.5F) * sw;                 // NDC → screen pixels
        float cyp = (0.5F - ndcY * 0.5F) * sh;                 // (y flipped)

        Font font = mc.font;
        String name = h.name().getString();
        String sub = h.needsSupport() ? Component.translatable("buildprint.hint.needs_support").getString() : null;
        // The row is at least as tall as the 16-pixel icon.
        int icon = 16, gap = 3, padX = 3, padY = 2, lh = Math.max(icon, font.lineHeight);
        // Size the plate from the wider of the two text lines.
        int w = padX * 2 + icon + gap + Math.max(font.width(name), sub == null ? 0 : font.width(sub));
        // The extra pixel is the gap above the subtitle, which is drawn at padY + lh + 1.
        int h2 = padY * 2 + lh + (sub == null ? 0 : font.lineHeight + 1);
        Gfx.Pose pose = ctx.pose();
        pose.pushMatrix();
        pose.translate(cxp, cyp);                  // move to the anchor
        pose.scale(LABEL_SCALE, LABEL_SCALE);      // shrink the whole label, about the anchor
        pose.translate(-w / 2f, -h2 / 2f);         // center the (now smaller) box on it
        ctx.fill(0, 0, w, h2, TAG_PLATE);
        // The leading bar carries the hint color.
        Draw.accentBar(ctx, 0, 0, h2, 0xFF000000 | hintRgb());
        // Centers the icon in the row; with lh = 16 the offset is 0.
        ctx.item(h.icon(), padX, padY + (lh - icon) / 2);
        ctx.text(font, name, padX + icon + gap, padY + (lh - font.lineHeight) / 2, 0xFFFFFFFF, false);
        if (sub != null) {
            ctx.text(font, sub, padX + icon + gap, padY + lh + 1, 0xFFA0A0A0, false);
        }
        pose.popMatrix();
    }
}
