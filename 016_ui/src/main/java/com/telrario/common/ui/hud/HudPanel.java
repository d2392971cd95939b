package com.telrario.common.ui.hud;

import com.telrario.common.mode.Modes;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Keycaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A single HUD panel: one small thing drawn over the game that the player
 * can move, resize and switch between full, compact and hidden.
 *
 * <p>Get one with {@link HudPanels#add}. Draw it from inside a HUD layer:
 *
 * <pre>{@code
 * try (var hud = myPanel.place(g, 121, 45)) {  // your dialog's size in pixels
 *     if (hud == null) return;     // hidden or no room - don't draw
 *     // ... paint your UI in hud-local pixels starting at (0, 0) ...
 * }
 * }</pre>
 *
 * <p>{@code place} picks where the panel goes and how big it is (fitting
 * on small windows), and shrinks or moves it aside to avoid the hotbar,
 * the HUD zones and panels placed before it. Put the numbers a player may
 * want to compare in {@linkplain #compact() the compact form} too.
 */
public final class HudPanel {
    /** Placement fitting: how much of the window one panel may claim. */
    private static final double FIT_W = 0.34, FIT_H = 0.5;
    /** Fit never shrinks a panel below this scale. */
    private static final float FIT_MIN = 0.5f;
    /** The player's scale range. */
    public static final float SCALE_MIN = 0.5f, SCALE_MAX = 1.5f;
    /** How fresh counts as "busy" for {@link #busy()}. */
    private static final long BUSY_NANOS = 3_000_000_000L;
    /** How long the cycle-key hint shows before it retires. */
    private static final long HINT_NANOS = 12_000_000_000L;
    /** Vanilla hotbar half width, and the height a bottom panel keeps clear above it. */
    private static final int HOTBAR_HALF = 120, HOTBAR_CLEAR = 52;
    /** Height of one row of vanilla effect icons below the TOP_RIGHT anchor. */
    private static final int EFFECT_ROW = 25;
    /** Gap each placed panel leaves around its blockers. */
    private static final int ZONE_GAP = 2;
    /** How long a panel takes to walk to a new spot. */
    private static final long SETTLE_NANOS = 150_000_000L;
    /** Hold time of the steady width. */
    private static final long WIDTH_HOLD_NANOS = 2_000_000_000L;
    /**
     * Easing rate handed to the placement glide together with SETTLE_NANOS.
     */
    private static final float EASE_PER_SECOND = 14f;

    /** A rectangle in gui pixels. */
    public record Rect(int x, int y, int w, int h) {
        public boolean contains(double px, double py) {
            // Half-open on both axes: the right and bottom edges are outside.
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    final String id;
    final Component name;
    final HudCorner defaultCorner;
    int defaultDx, defaultDy;
    boolean hasCompact;
    boolean busyAware;
    int order;
    String cycleKey;
    int previewW = 120, previewH = 60;
    Consumer<Gfx> preview;

    HudMode mode = HudMode.FULL, defaultMode = HudMode.FULL;
    /** True once saved settings chose the mode; defaults set in code then
     *  no longer change it. */
    boolean modeLoaded;
    HudCorner corner;
    int dx, dy;
    /** True while the panel sits where the player dragged it. */
    boolean moved;

    /** The player's size multiplier: 1.0 draws at design size. */
    float scale = 1f;
    /** Whether the panel shrinks to fit small windows. */
    boolean fit = true;

    /** Hide the panel while the debug screen is open. */
    boolean hideWithDebug = true;
    /** The cycle-key hint has been retired. */
    boolean hintDone;
    /** Keep showing while another mod's mode is active. */
    boolean keepDuringModes;
    /** Place without making room for the vanilla effect icons. */
    boolean effectsAside;

    private final HudPlacer.Smooth smooth = new HudPlacer.Smooth();
    private final HudPlacer.Steady steadyWidth = new HudPlacer.Steady();
    /** Last variant the compact/full width steady was armed for. */
    private boolean steadyCompact;

    /**
     * Halving keeps now minus this from overflowing for ordinary nanoTime values, so the panel
     * starts far outside the busy window.
     */
    private long busyAt = Long.MIN_VALUE / 2;
    private boolean expand;
    /** This frame's compact decision, set by {@link #compact()}. */
    private boolean decidedCompact;
    /** Set when the full layout does not fit even at the lowest fit scale;
     *  cleared once it fits again or the mode or fit setting changes. */
    private boolean compactByFit;

    private int fullW, fullH;

    /** Screen rect of the last placed frame. */
    Rect last;
    /** Time of the last placed frame. */
    long lastDrawn = Long.MIN_VALUE / 2;
    /**
     * hintShown sums the time the hint was on screen; hintFrameAt is the previous hint frame, with
     * 0 meaning none yet.
     */
    private long hintShown, hintFrameAt;
    /** Position the editor shows the preview at; null = use the corner. */
    int[] previewAt;
    int shownW, shownH;

    HudPanel(String id, Component name, HudCorner corner) {
        this.id = id;
        this.name = name;
        this.defaultCorner = corner;
        this.corner = corner;
    }

    /** Keep this panel while another mod's mode is active instead of hiding. */
    public HudPanel keepDuringModes() {
        keepDuringModes = true;
        return this;
    }

    /** Place this panel without making room for the vanilla effect icons. */
    public HudPanel effectsAside() {
        effectsAside = true;
        return this;
    }

    /** Register a compact variant. A panel still on the FULL default
     *  switches to {@link HudMode#AUTO}. */
    public HudPanel compactLayout() {
        hasCompact = true;
        if (defaultMode == HudMode.FULL) {
            defaultMode = HudMode.AUTO;
            // Saved settings win over a default set in code.
            if (!modeLoaded) mode = HudMode.AUTO;
        }
        return this;
    }

    /** Let {@link #busy()} switch the panel to compact for a few seconds
     *  while in {@link HudMode#AUTO}. */
    public HudPanel busyAware() {
        busyAware = true;
        return this;
    }

    /** Default offset in pixels from the corner, toward the inside. */
    public HudPanel offset(int dx, int dy) {
        // A dragged panel keeps its offsets; only the defaults change.
        if (!moved) {
            this.dx = dx;
            this.dy = dy;
        }
        this.defaultDx = dx;
        this.defaultDy = dy;
        return this;
    }

    /** The mode used until saved settings load; a mode this panel lacks
     *  falls back to FULL. */
    public HudPanel defaultMode(HudMode m) {
        // A mode this panel lacks becomes FULL.
        defaultMode = valid(m);
        if (!modeLoaded) mode = defaultMode;
        return this;
    }

    /** The given panels are replaced by this one while it shows. */
    public HudPanel replaces(String... ids) {
        HudPanels.replace(this.id, ids);
        return this;
    }

    /** The given panels replace this one while they show. */
    public HudPanel replacedBy(String... ids) {
        for (String w : ids) HudPanels.replace(w, this.id);
        return this;
    }

    /** Stacking order among panels on one corner (lower places first). */
    public HudPanel order(int order) {
        this.order = order;
        return this;
    }

    /** Name of the key mapping that cycles this panel's mode; a hint shows
     *  it under the panel until it is learned. */
    public HudPanel cycleKey(String keyMapping) {
        this.cycleKey = keyMapping;
        return this;
    }

    /** Editor preview size and example content. */
    public HudPanel previewSize(int w, int h) {
        this.previewW = w;
        this.previewH = h;
        return this;
    }

    public HudPanel previewWith(Consumer<Gfx> drawExample) {
        this.preview = drawExample;
        return this;
    }

    /** Whether the panel should draw now. */
    public boolean visible() {
        // While editing, only the previewed panel shows, whatever its mode.
        if (HudPanels.editing) return HudPanels.previewing == this;
        if (mode == HudMode.HIDDEN) return false;
        if (HudPanels.replacedNow(this)) return false;
        String m = Modes.active();
        if (m != null) {
            if (HudPanels.hiddenDuring(m, id)) return false;
            // another mod's mode hides panels of other mods unless kept
            if (!keepDuringModes && !Modes.modOf(m).equals(Modes.modOf(id))) return false;
        }
        return !hideWithDebug || !HudZones.debugOpen();
    }

    /** Something relevant just changed; busy-aware panels go compact for a
     *  few seconds in AUTO mode. */
    public void busy() {
        busyAt = System.nanoTime();
    }

    /** Show the full layout this frame, even in AUTO mode. */
    public void expand() {
        expand = true;
    }

    /** Whether to draw the compact variant this frame; the decision is
     *  remembered for the following {@link #place}. While previewed in the
     *  editor only the stored mode counts. */
    public boolean compact() {
        // In the editor only the stored mode decides; busy, expand and fit are ignored.
        if (HudPanels.previewing == this) return decidedCompact = hasCompact && mode == HudMode.COMPACT;
        return decidedCompact = decideCompact();
    }

    private boolean decideCompact() {
        if (!hasCompact) return false;
        if (mode == HudMode.COMPACT) return true;
        if (mode != HudMode.AUTO || expand) return false;
        // A busy() call keeps an AUTO panel compact for 3 s after it; expand() above still wins.
        if (busyAware && System.nanoTime() - busyAt < BUSY_NANOS) return true;
        // once the full layout didn't fit, stay compact until its recorded
        // size fits the current window again
        if (fit && compactByFit) {
            // Re-measure the recorded full size against the current window. A larger window clears
            // the flag.
            Minecraft mc = Minecraft.getInstance();
            int guiScale = Math.max(1, mc.getWindow().getGuiScale());
            compactByFit = fitScale(fullW, fullH, mc.getWindow().getGuiScaledWidth(),
                    mc.getWindow().getGuiScaledHeight()) < fitFloor(guiScale);
            return compactByFit;
        }
        return false;
    }

    /** Open a panel of {@code w × h} pixels (in your own dialog's space) for
     *  drawing, or {@code null} when it should stay hidden this frame.
     *  Close it when done drawing:
     *
     *  <pre>{@code
     *  try (var hud = panel.place(g, dialogW, dialogH)) {
     *      if (hud == null) return;
     *      // hud-local pixels, origin at the placed panel's top-left
     *  }
     *  }</pre>
     *
     *  Closing the frame also draws the cycle-key hint under the panel. */
    public Frame place(Gfx ctx, int w, int h) {
        // Keep the compact decision made by compact() this frame, then clear it and the expand
        // request so both last one frame only. A frame that skips compact() is treated as full.
        boolean wasCompact = decidedCompact;
        decidedCompact = false;
        expand = false;
        // Returning null before any push is fine with try-with-resources, which skips close on a
        // null resource.
        if (!visible() || w <= 0 || h <= 0) return null;
        Minecraft mc = Minecraft.getInstance();
        int sw = ctx.guiWidth(), sh = ctx.guiHeight();
        int gs = Math.max(1, mc.getWindow().getGuiScale());
        boolean previewing = HudPanels.previewing == this;
        if (previewing) {
            shownW = w;
            shownH = h;
        } else if (!wasCompact) {
            // record the unscaled full size
            previewW = w;
            fullW = w;
            previewH = h;
            fullH = h;
        }
        // the full layout doesn't fit even at the lowest fit scale: go
        // compact from the next decision on
        if (fit && !previewing && !wasCompact && mode == HudMode.AUTO && fitScale(w, h, sw, sh) < fitFloor(gs)) {
            compactByFit = true;
        }
        float s = drawScale(w, h, sw, sh, gs);
        int pw = Math.round(w * s), ph = Math.round(h * s);
        int[] at;
        if (previewing && previewAt != null) {
            at = previewAt;
        } else if (previewing || HudPanels.editing) {
            at = locate(mc, sw, sh, pw, ph, !moved);
        } else {
            List<HudPlacer.Box> blocked = blockers(sw, sh);
            int[] home = locate(mc, sw, sh, pw, ph, !moved);
            int[] spot = HudPlacer.free(sw, sh, pw, ph, home[0], home[1], blocked, ZONE_GAP);
            // no free spot: shrink step by step down to the fit floor
            while (spot == null && fit && s > fitFloor(gs)) {
                float smaller = snap(s - 1f / gs, gs, true);
                if (smaller >= s) break;
                s = smaller;
                pw = Math.round(w * s);
                ph = Math.round(h * s);
                home = locate(mc, sw, sh, pw, ph, !moved);
                spot = HudPlacer.free(sw, sh, pw, ph, home[0], home[1], blocked, ZONE_GAP);
            }
            // Nowhere to go: hide this frame and drop the glide, so the next appearance doesn't
            // ease from an old offset.
            if (spot == null) {
                smooth.reset();
                return null;
            }
            // The offset eases from home toward the free spot over SETTLE_NANOS. The clamp keeps
            // the panel on screen mid-glide.
            int[] off = smooth.step(spot[0] - home[0], spot[1] - home[1],
                    System.nanoTime(), SETTLE_NANOS, EASE_PER_SECOND);
            at = new int[] {
                    Math.max(0, Math.min(sw - pw, home[0] + off[0])),
                    Math.max(0, Math.min(sh - ph, home[1] + off[1])) };
        }
        last = new Rect(at[0], at[1], pw, ph);
        lastDrawn = System.nanoTime();
        ctx.pose().pushMatrix();
        ctx.pose().translate(at[0], at[1]);
        // At scale 1 the pose scale is skipped.
        if (s != 1f) ctx.pose().scale(s, s);
        // The matrix pushed above is popped only by Frame.close, so every non-null frame must be
        // closed. A null return pushes nothing.
        return new Frame(this, ctx);
    }

    /**
     * Holds the reported width steady for WIDTH_HOLD_NANOS through steadyWidth. In the editor the
     * raw width is returned.
     */
    int steadyWidth(int w) {
        if (HudPanels.previewing == this || HudPanels.editing) return w;
        // Re-arm the width hold when the variant flips, so a full width isn't held over a compact
        // frame or the other way round.
        if (decidedCompact != steadyCompact) {
            // re-arm when the variant flips
            steadyCompact = decidedCompact;
            steadyWidth.reset();
        }
        return steadyWidth.step(w, System.nanoTime(), WIDTH_HOLD_NANOS);
    }

    /** Height a panel of width {@code w} has from its corner up to the next
     *  blocker, in unscaled panel pixels. */
    public int room(Gfx ctx, int w) {
        Minecraft mc = Minecraft.getInstance();
        int sw = ctx.guiWidth(), sh = ctx.guiHeight();
        int gs = Math.max(1, mc.getWindow().getGuiScale());
        // A height of 1 lets only the width and window size drive the scale here.
        float s = drawScale(Math.max(1, w), 1, sw, sh, gs);
        int pw = Math.max(1, Math.round(w * s));
        int[] at = locate(mc, sw, sh, pw, 1, !moved);
        // With a one-pixel-high probe, a bottom panel's lower edge is at[1] + 1.
        int from = corner.bottom ? at[1] + 1 : at[1];
        int px = HudPlacer.room(sh, at[0], from, pw, corner.bottom,
                blockers(sw, sh), ZONE_GAP, 4);
        // With fit on, the answer never exceeds half the window height.
        if (fit) px = Math.min(px, (int) (sh * FIT_H));
        // callers lay out in pre-scale pixels
        return (int) (px / s);
    }

    /** Last placed rect in gui pixels (valid after a placed frame). */
    public Rect lastRect() {
        return last;
    }

    /** Close via try-with-resources after drawing. */
    public static final class Frame implements AutoCloseable {
        private final HudPanel panel;
        private final Gfx ctx;

        private Frame(HudPanel panel, Gfx ctx) {
            this.panel = panel;
            this.ctx = ctx;
        }

        @Override
        public void close() {
            // Pop first so the hint draws in plain gui pixels, unscaled and outside the panel. The
            // editor preview gets no hint.
            ctx.pose().popMatrix();
            if (HudPanels.previewing != panel) panel.paintHint(ctx);
        }
    }

    /** Rects this panel must avoid: the HUD zones and, while not dragged,
     *  the panels placed before it. */
    private List<HudPlacer.Box> blockers(int sw, int sh) {
        List<HudPlacer.Box> out = new ArrayList<>();
        // A panel kept over the debug screen doesn't dodge the DEBUG zone.
        boolean overF3 = !hideWithDebug && HudZones.debugOpen();
        for (HudZones.Zone z : HudZones.now(sw, sh)) {
            // a dragged panel only avoids transient zones
            if (moved && !z.kind().transientZone
                    || overF3 && z.kind() == HudZones.Kind.DEBUG
                    || effectsAside && z.kind() == HudZones.Kind.EFFECTS) continue;
            Rect r = z.rect();
            out.add(new HudPlacer.Box(r.x(), r.y(), r.w(), r.h(),
                    stacksUnder(z)));
        }
        // A dragged panel ignores earlier panels. Earlier panels count as boxes to stack against.
        if (!moved) for (Rect r : HudPanels.placedBefore(this)) {
            out.add(new HudPlacer.Box(r.x(), r.y(), r.w(), r.h(), true));
        }
        return out;
    }

    /** Zones a panel stacks against: minimaps, info text and effects. */
    private static boolean stacksUnder(HudZones.Zone z) {
        return switch (z.kind()) {
            case MINIMAP, INFO_TEXT, EFFECTS -> true;
            // Only reserved zones whose id ends in ":minimap" are stacked under.
            case RESERVED -> z.id().endsWith(":minimap");
            default -> false;
        };
    }

    /** The scale a {@code w × h} panel needs to fit its budget, unsnapped
     *  (callers snap in their own floor direction). */
    private static float fitScale(int w, int h, int sw, int sh) {
        // A zero or negative size gives MAX_VALUE, so fit never shrinks it.
        return w > 0 && h > 0
                ? (float) Math.min(sw * FIT_W / w, sh * FIT_H / h)
                : Float.MAX_VALUE;
    }

    /** The lowest scale Fit Screen shrinks to: at least {@link #FIT_MIN},
     *  at most 1, higher on lower gui scales. */
    private static float fitFloor(int guiScale) {
        // Gui scale 1 or 2 gives 1, 3 gives 0.667, and 4 or more gives 0.5.
        return Math.min(1f, Math.max(FIT_MIN, 2f / guiScale));
    }

    /** Whole-pixel render scale at or below {@code s} (or nearest), so
     *  there is no sub-pixel blur. */
    static float snap(float s, int gs, boolean down) {
        // Scaling by gs turns the scale into physical pixels, e.g. s = 0.8 at gs 3 gives 2.4 px,
        // which floors or rounds to 2, so 0.667. The 1e-4 keeps a float like 1.99999 from flooring
        // to 1. The result is never below 1/gs.
        double px = s * gs;
        int whole = (int) (down ? Math.floor(px + 1e-4) : Math.round(px));
        return (float) Math.max(1, whole) / gs;
    }

    /** The effective render scale for a logical {@code w × h} panel at this
     *  frame: fit-shrink when big on a small window, but never up. */
    float drawScale(int w, int h, int sw, int sh, int gs) {
        // The player's scale is clamped and rounded to the nearest pixel. Fit can only lower it,
        // never below the floor, snapped down.
        float s = snap(Math.max(SCALE_MIN, Math.min(SCALE_MAX, scale)), gs, false);
        if (fit) {
            float f = fitScale(w, h, sw, sh);
            if (f < s) s = Math.min(s, snap(Math.max(f, fitFloor(gs)), gs, true));
        }
        return s;
    }

    /** Top-left origin for a {@code pw × ph} panel drawn in a {@code sw × sh}
     *  gui space, by corner and offsets; at home also clear of the effect
     *  icons at the top right, of the hotbar at the bottom, and stacked past
     *  panels placed before it on the same corner. */
    int[] locate(Minecraft mc, int sw, int sh, int pw, int ph, boolean home) {
        return locate(mc, sw, sh, pw, ph, home, corner);
    }

    /** {@link #locate} as if anchored at {@code corner}. */
    int[] locate(Minecraft mc, int sw, int sh, int pw, int ph, boolean home, HudCorner corner) {
        int edge = 4;
        // At home the default offsets apply; a dragged panel uses its stored ones.
        int dx = home ? defaultDx : this.dx, dy = home ? defaultDy : this.dy;
        int margin = edge;
        int x = corner.left(sw, pw, margin);
        int y = corner.bottom ? sh - margin - ph : margin;
        // make room for the vanilla effect icons
        if (home && corner == HudCorner.TOP_RIGHT && !effectsAside
                && !HudZones.effectsMoved()) {
            y += effectRows(mc) * EFFECT_ROW;
        }
        // over the hotbar column: sit above it
        if (home && corner.bottom && x < sw / 2 + HOTBAR_HALF && x + pw > sw / 2 - HOTBAR_HALF) y = sh - HOTBAR_CLEAR - ph;
        if (home) {
            // stack away from the anchored edge
            int stack = HudPanels.stackBefore(this, corner);
            y += corner.bottom ? -stack : stack;
        }
        // offsets point toward the inside of the corner
        x += corner.right && !corner.center ? -dx : dx;
        y += corner.bottom ? -dy : dy;
        // A panel wider than the window ends up at 0.
        x = Math.max(0, Math.min(sw - pw, x));
        y = Math.max(0, Math.min(sh - ph, y));
        return new int[] { x, y };
    }

    /** Rows of vanilla effect icons showing: two when a harmful one shows,
     *  one when only beneficial ones do. */
    private static int effectRows(Minecraft mc) {
        if (mc.player == null) return 0;
        boolean good = false, bad = false;
        for (var e : mc.player.getActiveEffects()) {
            if (!e.showIcon()) continue;
            if (e.getEffect().value().isBeneficial()) good = true;
            else bad = true;
        }
        // A harmful icon implies two rows, even with no beneficial ones showing.
        return bad ? 2 : good ? 1 : 0;
    }

    private static KeyMapping keyNamed(String name) {
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            if (k.getName().equals(name)) return k;
        }
        return null;
    }

    private void paintHint(Gfx ctx) {
        if (hintDone || cycleKey == null || last == null) return;
        KeyMapping k = keyNamed(cycleKey);
        if (k == null || k.isUnbound()) return;
        long now = System.nanoTime();
        // only count time while frames keep arriving; gaps of a second or
        // more don't accrue
        if (hintFrameAt != 0 && now - hintFrameAt < 1_000_000_000L) hintShown += now - hintFrameAt;
        hintFrameAt = now;
        // The retired hint is saved so it stays gone.
        if (hintShown > HINT_NANOS) {
            hintDone = true;
            HudPanels.save();
            return;
        }
        Font font = Minecraft.getInstance().font;
        String key = Keycaps.label(k);
        // Single-character key labels are upper-cased, with Locale.ROOT keeping this
        // locale-independent.
        if (key.length() == 1) key = key.toUpperCase(Locale.ROOT);
        String text = Component.translatable("telrario_common.hud.hint").getString();
        int capH = 15, capW = Draw.keycapWidth(font, key, capH);
        int w = capW + 4 + font.width(text);
        // The hint lines up with the panel's anchored side: above a bottom panel, below the
        // others.
        int px = corner.center ? last.x() + (last.w() - w) / 2
                : corner.right ? last.x() + last.w() - w : last.x();
        int py = corner.bottom ? last.y() - 4 - capH : last.y() + last.h() + 4;
        Draw.keycap(ctx, font, key, px, py, capH);
        // A 15 px cap with an offset of 3 centres text taken as 8 px tall.
        ctx.text(font, text, px + capW + 4, py + (capH - 8) / 2, 0xFFA0A0A0, true);
    }

    // ---- identity & status -------------------------------------------
    public String id() {
        return id;
    }

    /** The half of the id before the colon — the editor's grouping key. */
    public String modId() {
        // An id without a colon is its own group.
        int c = id.indexOf(':');
        return c < 0 ? id : id.substring(0, c);
    }

    public String modName() {
        // With no matching mod, the id prefix serves as the name.
        return Platform.mod(modId()).map(m -> m.name()).orElse(modId());
    }

    public Component name() {
        return name;
    }

    public boolean hasCompact() {
        return hasCompact;
    }

    /** See {@link #busyAware()}. */
    public boolean isBusyAware() {
        return busyAware;
    }

    public HudCorner defaultCorner() {
        return defaultCorner;
    }

    /** Dragged, or on a corner other than the default. */
    boolean placedApart() {
        return moved || corner != defaultCorner;
    }

    public HudMode defaultMode() {
        return defaultMode;
    }

    /** What the player picked (without game-state hiding). */
    public HudMode mode() {
        return mode;
    }

    // ---- player settings (saved) -------------------------------------
    public void setMode(HudMode m) {
        mode = valid(m);
        // A new mode starts without the fit-forced compact.
        compactByFit = false;
        HudPanels.save();
    }

    /** Advance Auto → Full → Compact → Hidden (skipping modes this panel
     *  lacks) and save. Returns the new mode. */
    public HudMode cycle() {
        setMode(switch (mode) {
            case AUTO -> HudMode.FULL;
            // Without a compact variant the cycle is FULL and HIDDEN only; AUTO appears only with
            // one.
            case FULL -> hasCompact ? HudMode.COMPACT : HudMode.HIDDEN;
            case COMPACT -> HudMode.HIDDEN;
            case HIDDEN -> hasCompact ? HudMode.AUTO : HudMode.FULL;
        });
        // setMode has already saved; this second save keeps hintDone.
        hintDone = true; // cycling retires the hint
        HudPanels.save();
        return mode;
    }

    public HudCorner corner() {
        return corner;
    }

    /** Whether the panel sits at a dragged spot rather than a corner. */
    public boolean custom() {
        return moved;
    }

    /** The current displayed spot ({@link HudPosition#CUSTOM} when dragged). */
    public HudPosition spot() {
        return moved ? HudPosition.CUSTOM : HudPosition.of(corner);
    }

    /** This panel's default displayed spot. */
    public HudPosition defaultSpot() {
        return HudPosition.of(defaultCorner);
    }

    /** Drop back on the spot's corner with the default offsets;
     *  {@link HudPosition#CUSTOM} is ignored (reached by dragging). */
    public void setSpot(HudPosition p) {
        if (p == HudPosition.CUSTOM) return;
        corner = p.corner;
        dx = defaultDx;
        dy = defaultDy;
        moved = false;
        HudPanels.save();
    }

    /** The spots to offer: the six corners/edge-centres, plus {@code CUSTOM}
     *  only while the panel sits at a dragged spot. */
    public List<HudPosition> spots() {
        // A mutable copy, so CUSTOM can be appended.
        List<HudPosition> l = new ArrayList<>(List.of(HudPosition.TOP_LEFT, HudPosition.TOP_RIGHT,
                HudPosition.BOTTOM_LEFT, HudPosition.BOTTOM_RIGHT, HudPosition.TOP_CENTER, HudPosition.BOTTOM_CENTER));
        if (moved) l.add(HudPosition.CUSTOM);
        return l;
    }

    /** Re-corner the panel, clearing any custom position. */
    public void setCorner(HudCorner c) {
        // Choosing the current corner keeps a dragged position, but the settings still save.
        if (c != corner) {
            corner = c;
            dx = defaultDx;
            dy = defaultDy;
            moved = false;
        }
        HudPanels.save();
    }

    /** The size multiplier (1.0 = design pixels). */
    public float scale() {
        return scale;
    }

    public void setScale(float s) {
        scale = Math.max(SCALE_MIN, Math.min(SCALE_MAX, s));
        HudPanels.save();
    }

    /** The per-panel fit-to-screen choice (default on). */
    public boolean fit() {
        return fit;
    }

    /** Turn the per-panel fit-to-screen rule on/off (saved). A panel with
     *  fit off just overlaps on small screens. */
    public void setFit(boolean v) {
        fit = v;
        compactByFit = false;
        HudPanels.save();
    }

    /** The modes this panel offers — compact only when it has one. */
    public List<HudMode> modes() {
        return hasCompact
                ? List.of(HudMode.AUTO, HudMode.FULL, HudMode.COMPACT, HudMode.HIDDEN)
                : List.of(HudMode.FULL, HudMode.HIDDEN);
    }

    /** Clamp a mode to what this panel offers. */
    private HudMode valid(HudMode m) {
        // AUTO or COMPACT on a panel without a compact variant falls back to FULL.
        return modes().contains(m) ? m : HudMode.FULL;
    }

    public boolean hideWithDebug() {
        return hideWithDebug;
    }

    public void setHideWithDebug(boolean v) {
        hideWithDebug = v;
        HudPanels.save();
    }

    public void reset() {
        mode = defaultMode;
        corner = defaultCorner;
        dx = defaultDx;
        dy = defaultDy;
        moved = false;
        scale = 1f;
        hideWithDebug = true;
        fit = true;
        compactByFit = false;
        HudPanels.save();
    }

    /** Record a drag: the panel now hangs off the nearest corner by an
     *  offset toward its inside. */
    void moveTo(int x, int y, int pw, int ph, int sw, int sh) {
        // The inverse of locate for a dragged panel. On a bottom corner with sh 240, ph 40 and y
        // 180, dy is 16, and locate gives 196 - 16 = 180.
        corner = HudCorner.nearest(x + pw / 2.0, y + ph / 2.0, sw, sh);
        // inverse of locate: offsets from the corner, inward
        int margin = 4;
        this.dx = corner.center ? x - corner.left(sw, pw, margin)
                : corner.right ? sw - margin - pw - x : x - margin;
        this.dy = corner.bottom ? sh - margin - ph - y : y - margin;
        this.moved = true;
    }

    /** @deprecated use {@link #previewWith} with {@code Gfx}. */
    @Deprecated
    public HudPanel preview(Consumer<GuiGraphicsExtractor> drawExample) {
        // Adapts an extractor-based preview to the Gfx form.
        return previewWith(g -> drawExample.accept(ExtractorGfx.unwrap(g)));
    }

    /** @deprecated use {@link #place(Gfx, int, int)}. */
    @Deprecated
    public Frame place(GuiGraphicsExtractor ctx, int w, int h) {
        // Wraps the extractor and places as usual.
        return place(ExtractorGfx.of(ctx), w, h);
    }
}
