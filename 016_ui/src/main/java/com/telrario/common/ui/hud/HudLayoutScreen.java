/*
 * Runs the HUD layout editor: it shows each installed panel at its place on screen, lets the user
 * select, drag, nudge, rescale, hide or re-pin panels, and floats a control bar for the selected
 * panel. init() builds the bar buttons and sets HudPanels.editing, which removed() and onClose()
 * clear again. On each frame, layout() writes every panel's target rect into the target map,
 * slide() eases the shown map toward those targets, placeBar() moves the bar off the panels, and
 * then panels, outlines, tags and the bar are painted. A press arms `pressed`, a drag past the
 * dead zone sets `dragging`, and snap() writes dragX/dragY, which layout() uses on the next frame.
 * A release either pins the panel to a corner or stores a free position and saves.
 */
package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.SegmentButton;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The HUD layout editor. Every installed panel is shown where it sits,
 * with a floating bar for the selected panel's mode, scale and reset;
 * a help line floats above the bar.
 *
 * Panels slide towards their layout targets by damped frame time, so they
 * glide instead of jumping. Dragging a panel snaps it to its corner spot,
 * the screen edges or other panels.
 */
final class HudLayoutScreen extends GfxScreen {

    // --- Layout tuning ---------------------------------------------------

    private static final float SCALE_STEP = 0.1f;
    /** Snap distance in px. */
    private static final int SNAP = 5;
    /** Breathing room between snapped panels. */
    private static final int SNAP_GAP = 2;
    /** Distance in px a press must move before it becomes a drag. */
    private static final int DRAG_START = 3;
    /** Reflow slide time constant, seconds. */
    private static final double SLIDE = 0.06;

    /**
     * Fill colour for the snap guide lines drawn while dragging.
     */
    private static final int GUIDE = 0xCC5B8CC7;
    /**
     * Background fill behind the mod · title tag.
     */
    private static final int TAG_BG = 0xE0101014;
    /**
     * Used for the 1 px hover outline and for the drag ghost when the panel is not on its corner
     * spot.
     */
    private static final int HOVER = 0x80ffffff;

    // --- Panel bar -------------------------------------------------------

    private static final int BAR_W = 240;
    /**
     * Height of the arrow row and the mode row. With BTN and BAR_PAD it sets the fixed bar height
     * in init: 6 + (16+4) + (16+4) + 18 + 6 = 70.
     */
    private static final int ROW = 16;
    /**
     * Side of the square − and + buttons and the height of the third row.
     */
    private static final int BTN = 18;
    /**
     * Inset of the bar contents from each bar edge.
     */
    private static final int BAR_PAD = 6;

    /**
     * Run by onClose() in place of the default close, so the caller decides which screen comes
     * next.
     */
    private final Runnable back;

    // --- State -----------------------------------------------------------
    private List<HudPanel> panels = List.of();
    /**
     * Panel the bar controls; null only when no panels are installed.
     */
    private HudPanel selected;
    /**
     * Shown x,y per panel as floats, so the eased position can build up fractional steps that are
     * rounded only when drawn.
     */
    private final Map<HudPanel, float[]> shown = new HashMap<>();
    /**
     * Rebuilt on every frame by layout(); read by slide, hit tests, snapping, bar placement and
     * key nudges.
     */
    private final Map<HudPanel, HudPanel.Rect> target = new HashMap<>();
    /**
     * nanoTime of the last slide(); while it is zero, dt is taken as one second, so k is almost 1
     * and panels start at their targets.
     */
    private long frameAt;

    /**
     * Panel under the last left press, kept until release; it only becomes `dragging` after moving
     * DRAG_START px.
     */
    private HudPanel pressed;
    private HudPanel dragging;
    /**
     * Screen point of the press, used for the dead-zone test.
     */
    private double pressX;
    private double pressY;
    /**
     * Offset of the press inside the panel, so the panel keeps the same grab point under the
     * cursor while dragged.
     */
    private double grabX;
    private double grabY;
    /**
     * The panel's moved flag before the drag forced it true; restored if the drop lands on a
     * corner spot.
     */
    private boolean pressedWasMoved;

    /**
     * Drag position fed into layout() for the dragged panel, after clamping and snapping.
     */
    private int dragX;
    private int dragY;
    /**
     * True while the dragged panel lies within SNAP+3 px of its nearest corner's own spot on both
     * axes.
     */
    private boolean dragHome;
    private HudCorner dragCorner = HudCorner.TOP_LEFT;
    /**
     * Positions of the vertical and horizontal snap guides; null means no guide is drawn.
     */
    private Integer guideX;
    private Integer guideY;

    /**
     * nanoTime and panel of the last left click, for the 0.3 s double-click test.
     */
    private long lastClickAt;
    private HudPanel lastClickOn;

    /**
     * Bar rectangle; barY starts near the bottom edge and placeBar() moves it.
     */
    private int barX;
    private int barY;
    private int barH;
    private int helpY;
    /**
     * False when placeBar() found a better spot only by dropping the help line.
     */
    private boolean showHelp = true;
    /**
     * Height of the help line strip, which sits just above the bar.
     */
    private static final int HELP_H = 12;
    /** Clearance above a panel for its tag, reserved for every panel
     *  when placing the bar. */
    private static final int TAG_ROOM = 16;

    /**
     * Kept so the bar buttons can be hidden while dragging and shifted as a group when the bar
     * moves.
     */
    private final List<AbstractWidget> barWidgets = new ArrayList<>();

    HudLayoutScreen(Runnable back) {
        super(Component.translatable("telrario_common.hud.layout.title"));
        this.back = back;
    }

    @Override
    protected void init() {
        // Set before reading the panels; removed() and onClose() clear it again.
        HudPanels.editing = true;
        panels = HudPanels.installed();
        // Keeps the selection across rebuilds while that panel is still installed; otherwise the
        // first panel is taken, or null when the list is empty.
        if (selected == null || !panels.contains(selected)) {
            selected = panels.isEmpty() ? null : panels.getFirst();
        }

        barWidgets.clear();
        // Bar starts centred and 4 px above the bottom edge; placeBar() later moves barY and
        // shifts these widgets with it.
        barH = 70;
        barX = (width - BAR_W) / 2;
        barY = height - 4 - barH;
        helpY = barY - HELP_H;

        int x = barX + BAR_PAD;
        int inner = BAR_W - BAR_PAD * 2;
        int y = barY + BAR_PAD;

        // The previous/next arrows only appear when there is more than one panel to step through.
        if (panels.size() > 1) {
            bar(Button.builder(Component.literal("◀"), b -> step(-1))
                .bounds(x, y, ROW, ROW).build());
            bar(Button.builder(Component.literal("▶"), b -> step(1))
                .bounds(x + inner - ROW, y, ROW, ROW).build());
        }
        // y moves down a row even without arrows, so the rows below keep fixed places.
        y += ROW + 4;

        if (selected != null) {
            HudPanel p = selected;
            List<HudMode> modes = p.modes();
            // Each segment gets an equal share with a 2 px gap, and the last one takes what is
            // left so the row ends exactly at x + inner. Example: inner 228 with three modes gives
            // segW 76, widths 74, 74 and 76.
            int segW = (inner + 2) / modes.size();
            for (int i = 0; i < modes.size(); i++) {
                HudMode m = modes.get(i);
                int sx = x + segW * i;
                int w = i == modes.size() - 1 ? x + inner - sx : segW - 2;
                bar(new SegmentButton(sx, y, w, ROW, m.label(),
                    () -> p.mode() == m, () -> p.setMode(m)));
            }
            y += ROW + 4;

            bar(Button.builder(Component.literal("−"), b -> resize(p, -1))
                .bounds(x, y, BTN, BTN).build());
            // The 36 px gap between − and + is where drawBar() centres the scale percentage; reset
            // follows 8 px after +.
            bar(Button.builder(Component.literal("+"), b -> resize(p, 1))
                .bounds(x + BTN + 36, y, BTN, BTN).build());
            bar(Button.builder(Component.translatable("telrario_common.hud.layout.reset"), b -> p.reset())
                .bounds(x + 36 + 36 + 8, y, 72, BTN).build());
        } else {
            // Keeps the Done button on the third row when there is no selection.
            y += ROW + 4;
        }

        // Done sits right-aligned on the third row in either case.
        bar(Button.builder(Component.translatable("gui.done"), b -> onClose())
            .bounds(x + inner - 60, y, 60, BTN).build());
    }

    private void bar(AbstractWidget w) {
        // Registers the widget with the screen and also keeps it in barWidgets for hiding and
        // shifting.
        barWidgets.add(addRenderableWidget(w));
    }

    // --- Selection -------------------------------------------------------

    private void select(HudPanel p) {
        // Re-selecting the same panel skips the rebuild. Otherwise rebuildWidgets() runs init()
        // again, so the mode segments and buttons match the new panel.
        if (p == selected) {
            return;
        }
        selected = p;
        rebuildWidgets();
    }

    private void step(int d) {
        if (panels.isEmpty()) {
            return;
        }
        // A selection missing from the list counts as index 0. floorMod wraps both ways, so with 3
        // panels a step of −1 from index 0 gives index 2.
        int i = Math.max(0, panels.indexOf(selected));
        select(panels.get(Math.floorMod(i + d, panels.size())));
    }

    private void resize(HudPanel p, int dir) {
        // Rounds to one decimal so repeated steps don't build up float error; for example 0.9 +
        // 0.1 gives 1.0, not 1.0000001.
        p.setScale(Math.round((p.scale() + dir * SCALE_STEP) * 10f) / 10f);
    }

    // --- Layout / reflow --------------------------------------------------

    /**
     * A panel's drawn pixel size: its last shown size, else its preview
     * size, times its draw scale.
     */
    private int[] getPanelSize(Minecraft mc, HudPanel p) {
        // Passes a GUI scale of at least 1 to drawScale.
        int guiScale = Math.max(1, mc.getWindow().getGuiScale());
        // The size from the last real draw wins when it is positive; otherwise the preview size is
        // used.
        int w = p.shownW > 0 ? p.shownW : p.previewW;
        int h = p.shownH > 0 ? p.shownH : p.previewH;
        float s = p.drawScale(w, h, width, height, guiScale);
        return new int[] {Math.round(w * s), Math.round(h * s)};
    }

    /**
     * Computes every panel's target rect, in panel order. The dragged panel
     * sits at the drag position, every other one at its located spot.
     */
    private List<HudPanel> layout(Minecraft mc) {
        // Sorted by the panel's order value, with ties kept in installed-list order; the returned
        // order is also the paint order.
        List<HudPanel> order = new ArrayList<>(panels);
        order.sort(Comparator.comparingInt((HudPanel p) -> p.order)
            .thenComparingInt(panels::indexOf));
        // One timestamp for every panel in this pass.
        long now = System.nanoTime();
        target.clear();
        for (HudPanel p : order) {
            int[] sz = getPanelSize(mc, p);
            // The dragged panel follows the snapped drag position. Every other panel is placed by
            // locate(), which is passed whether the panel has not been moved.
            int[] at = p == dragging
                ? new int[] {dragX, dragY}
                : p.locate(mc, width, height, sz[0], sz[1], !p.moved);
            HudPanel.Rect r = new HudPanel.Rect(at[0], at[1], sz[0], sz[1]);
            target.put(p, r);
            // lastDrawn is stamped here, and paintPanel() later compares against it to tell
            // whether the live preview drew.
            p.last = r;
            p.lastDrawn = now;
        }
        return order;
    }

    /** Damped slide toward targets: 0.06 s time constant, frame-rate
     * independent. Snaps to the target within half a pixel. */
    private void slide() {
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s, so a stalled frame doesn't jump panels the whole way at
        // once.
        double dt = frameAt == 0 ? 1 : Math.min(0.1, (now - frameAt) / 1e9);
        frameAt = now;
        // Share of the remaining gap covered this frame. At 60 fps, dt ≈ 0.0167 s gives k ≈ 1 −
        // e^−0.278 ≈ 0.24.
        double k = 1 - Math.exp(-dt / SLIDE);
        for (HudPanel p : panels) {
            HudPanel.Rect t = target.get(p);
            float[] s = shown.get(p);
            // New panels and the dragged panel are set straight to their targets, so a drag
            // follows the cursor with no lag.
            if (s == null || p == dragging) {
                shown.put(p, new float[] {t.x(), t.y()});
                continue;
            }
            s[0] += (float) ((t.x() - s[0]) * k);
            s[1] += (float) ((t.y() - s[1]) * k);
            // Once within half a pixel the position snaps exactly, so rounding in shownRect()
            // settles and stops flickering.
            if (Math.abs(t.x() - s[0]) < 0.5f) {
                s[0] = t.x();
            }
            if (Math.abs(t.y() - s[1]) < 0.5f) {
                s[1] = t.y();
            }
        }
    }

    /**
     * Eased position with the target's size; the target itself when there is no shown position
     * yet; null when layout() has not placed the panel.
     */
    private HudPanel.Rect shownRect(HudPanel p) {
        HudPanel.Rect t = target.get(p);
        float[] s = shown.get(p);
        if (t == null) {
            return null;
        }
        return s == null
            ? t
            : new HudPanel.Rect(Math.round(s[0]), Math.round(s[1]), t.w(), t.h());
    }

    // --- Drawing -----------------------------------------------------------

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, 0x40000000); // light dim behind the panels
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        Minecraft mc = Minecraft.getInstance();
        // Bar buttons are hidden during a drag so they neither draw nor take input under the
        // dragged panel.
        barWidgets.forEach(w -> VanillaCalls.setVisible(w, dragging == null));
        // layout() must run first: slide(), placeBar() and shownRect() all read the target map it
        // fills.
        List<HudPanel> order = layout(mc);
        slide();

        if (dragging == null) {
            placeBar();
        }

        // Drag ghost first, so panels draw on top.
        if (dragging != null) {
            // Dashed ghost at the nearest corner's own spot, drawn solid accent when releasing now
            // would pin the panel there.
            HudPanel.Rect r = target.get(dragging);
            int[] home = dragging.locate(mc, width, height, r.w(), r.h(), true,
                dragCorner);
            dashed(ctx, home[0], home[1], r.w(), r.h(),
                dragHome ? 0xFF5B8CC7 : HOVER);
        }

        // No hover highlight while dragging or when the cursor is over the bar.
        HudPanel hover = dragging == null && !overBar(mouseX, mouseY)
            ? at(mouseX, mouseY)
            : null;

        for (HudPanel p : order) {
            if (p != dragging) {
                paintPanel(ctx, p);
            }
        }
        // Dragged panel is painted last so it stays above the others.
        if (dragging != null) {
            paintPanel(ctx, dragging);
        }

        if (guideX != null) {
            ctx.fill(guideX, 0, guideX + 1, height, GUIDE);
        }
        if (guideY != null) {
            ctx.fill(0, guideY, width, guideY + 1, GUIDE);
        }

        // Outlines and tags come after all panels so no panel covers them. The selected panel gets
        // a 2 px accent ring, a hovered or dragged one a 1 px ring.
        for (HudPanel p : order) {
            HudPanel.Rect r = shownRect(p);
            boolean sel = p == selected;
            boolean hot = p == hover || p == dragging;
            if (sel) {
                Draw.outline(ctx, r.x() - 2, r.y() - 2, r.w() + 4, r.h() + 4, 0xFF5B8CC7);
            } else if (hot) {
                Draw.outline(ctx, r.x() - 1, r.y() - 1, r.w() + 2, r.h() + 2, HOVER);
            }
            if (sel || hot) {
                paintTag(ctx, p, r);
            }
        }

        // Bar is drawn last and skipped during a drag, matching its hidden buttons.
        if (dragging == null) {
            drawBar(ctx, mouseX, mouseY, delta);
        }
    }

    private void paintPanel(Gfx ctx, HudPanel p) {
        HudPanel.Rect r = shownRect(p);
        // Live preview first, drawn at the shown position; the plain frame
        // is the fallback when the preview drew nothing.
        boolean drawn = false;
        if (p.preview != null) {
            // The preview draws through previewAt and HudPanels.previewing; the finally clears
            // both even when the preview throws, so the failure is only logged.
            long before = p.lastDrawn;
            p.previewAt = new int[] {r.x(), r.y()};
            HudPanels.previewing = p;
            try {
                p.preview.accept(ctx);
            } catch (RuntimeException e) {
                TelraRioCommon.LOGGER.warn(
                    "TelraRio: preview of HUD panel {} failed", p.id(), e);
            } finally {
                HudPanels.previewing = null;
                p.previewAt = null;
            }
            // If the preview drew, lastDrawn no longer matches the stamp set by layout().
            drawn = p.lastDrawn != before;
            // Bounds go back to the layout target after the preview draw.
            p.last = target.get(p);
        }
        if (!drawn) {
            // Fallback frame with the panel name, trimmed to leave 5 px padding on each side.
            Draw.hudFrame(ctx, r.x(), r.y(), r.w(), r.h());
            ctx.text(font, Text.trim(font, p.name().getString(), r.w() - 10),
                r.x() + 5, r.y() + 5, 0xFFFFFFFF, true);
        }

        // Hidden panels are dimmed and labelled.
        if (p.mode() == HudMode.HIDDEN) {
            // Dark overlay with the hidden label centred; 8 is taken as the text height.
            ctx.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0xB0000000);
            String hidden = HudMode.HIDDEN.label().getString();
            ctx.text(font, hidden, r.x() + (r.w() - font.width(hidden)) / 2,
                r.y() + (r.h() - 8) / 2, 0xFF8A9199, true);
        }
    }

    /** Mod · Title tag above the panel (below it when no room). */
    private void paintTag(Gfx ctx, HudPanel p, HudPanel.Rect r) {
        String mod = p.modName() + " · ";
        String name = p.name().getString();
        // Width is both texts plus 4 px padding on each side.
        int w = font.width(mod) + font.width(name) + 8;
        int h = 12;
        // Keeps the tag at least 2 px inside both screen edges horizontally.
        int left = Math.max(2, Math.min(width - w - 2, r.x()));
        // Placed 4 px above the panel when it still clears the top by 2 px, else 4 px below.
        // Example: a panel at y 10 gives 10 − 16 = −6, so the tag goes below.
        int top = r.y() - h - 4 >= 2 ? r.y() - h - 4 : r.y() + r.h() + 4;
        ctx.fill(left, top, left + w, top + h, TAG_BG);
        Draw.outline(ctx, left, top, w, h, p == selected ? 0xFF5B8CC7 : 0x33ffffff);
        ctx.text(font, mod, left + 4, top + 2, 0xFF8A9199, true);
        ctx.text(font, name, left + 4 + font.width(mod), top + 2, 0xFFFFFFFF, true);
    }

    /** Floating panel bar (also the mouse-blocking region in overBar()). */
    private void drawBar(Gfx ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(barX, barY, barX + BAR_W, barY + barH, 0xC0000000);
        Draw.outline(ctx, barX, barY, BAR_W, barH, 0x33ffffff);
        int x = barX + BAR_PAD;
        int inner = BAR_W - BAR_PAD * 2;
        int y = barY + BAR_PAD;

        if (selected == null) {
            String none = Component.translatable("telrario_common.hud.layout.none").getString();
            ctx.text(font, none, x + (inner - font.width(none)) / 2, y + 4, 0xFF8A9199, true);
        } else {
            // The name gets the inner width minus the space taken by the two arrow buttons when
            // they are shown.
            int room = inner - (panels.size() > 1 ? (ROW + 4) * 2 : 0);
            String mod = selected.modName() + " · ";
            // Never trimmed below 20 px, even in a very narrow row.
            String name = Text.trim(font, selected.name().getString(),
                Math.max(20, room - font.width(mod)));
            int px = x + (inner - font.width(mod) - font.width(name)) / 2;
            ctx.text(font, mod, px, y + 4, 0xFF8A9199, true);
            ctx.text(font, name, px + font.width(mod), y + 4, 0xFFFFFFFF, true);

            // Scale shown as a whole percent, e.g. 1.1 → "110%", centred in the 36 px gap between
            // − and + on the third row.
            String pct = Math.round(selected.scale() * 100) + "%";
            int sy = y + (ROW + 4) * 2;
            ctx.text(font, pct, x + BTN + (36 - font.width(pct)) / 2,
                sy + (BTN - 8) / 2, 0xFFE6E8EA, true);
        }
        // Widgets draw after the bar background so the buttons sit on top of it.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        Component help = Component.translatable("telrario_common.hud.layout.help");
        if (showHelp) {
            ctx.text(font, help, (width - font.width(help)) / 2, helpY, 0xFF8A9199, true);
        }
    }

    /**
     * Put the bar where it covers the least panel area, tag room included.
     * Scans upwards from the bottom, first with the help line, then
     * without; an uncovered spot ends the search, else the least covered
     * spot wins.
     */
    private void placeBar() {
        // With the help line, scanning stops at ROW so the line above the bar stays on screen;
        // without it, scanning goes up to 4 px from the top.
        int bottom = height - 4 - barH;
        int top = ROW;
        int bestY = bottom;
        boolean help = true;
        long least = Long.MAX_VALUE;
        for (boolean withHelp : new boolean[] {true, false}) {
            // Steps 2 px at a time, upwards from the bottom.
            for (int y = bottom; y >= (withHelp ? top : 4); y -= 2) {
                long covered = covered(y, withHelp);
                // Strict < keeps the first of equal candidates, so a lower spot, and one with the
                // help line, wins ties. A zero found in the first pass also cannot be beaten in
                // the second.
                if (covered < least) {
                    least = covered;
                    bestY = y;
                    help = withHelp;
                }
                if (covered == 0) {
                    break; // an uncovered spot can't be beaten
                }
            }
        }
        // The existing buttons are moved by the difference instead of rebuilt.
        if (bestY != barY) {
            int shift = bestY - barY;
            for (AbstractWidget w : barWidgets) {
                w.setY(w.getY() + shift);
            }
            barY = bestY;
        }
        showHelp = help;
        helpY = barY - HELP_H;
    }

    /** Panel area a candidate bar/help placement would cover. */
    private long covered(int y, boolean withHelp) {
        // Measured here for the help line box, centred horizontally just above the bar.
        int helpW = font.width(Component.translatable("telrario_common.hud.layout.help"));
        long sum = 0;
        for (HudPanel p : panels) {
            HudPanel.Rect t = target.get(p);
            if (t == null) {
                continue;
            }
            // Each panel's rect is extended upwards by TAG_ROOM, so covering its tag counts as
            // covering the panel.
            HudPanel.Rect r = new HudPanel.Rect(t.x(), t.y() - TAG_ROOM,
                t.w(), t.h() + TAG_ROOM);
            sum += overlap(r, barX, y, BAR_W, barH);
            if (withHelp) {
                sum += overlap(r, (width - helpW) / 2, y - HELP_H, helpW, HELP_H);
            }
        }
        return sum;
    }

    private static long overlap(HudPanel.Rect r, int x, int y, int w, int h) {
        // Intersection area; 0 when the rects are apart or only touch. Example: (0,0,10,10)
        // against (5,5,10,10) gives 5 × 5 = 25.
        long ow = Math.min(r.x() + r.w(), x + w) - Math.max(r.x(), x);
        long oh = Math.min(r.y() + r.h(), y + h) - Math.max(r.y(), y);
        return ow > 0 && oh > 0 ? ow * oh : 0;
    }

    private static void dashed(Gfx ctx, int x, int y, int w, int h, int colour) {
        // Dashes 2 px on, 2 px off along each edge; the min trims the last dash at the corner.
        for (int i = 0; i < w; i += 4) {
            ctx.fill(x + i, y, x + Math.min(w, i + 2), y + 1, colour);
            ctx.fill(x + i, y + h - 1, x + Math.min(w, i + 2), y + h, colour);
        }
        for (int i = 0; i < h; i += 4) {
            ctx.fill(x, y + i, x + 1, y + Math.min(h, i + 2), colour);
            ctx.fill(x + w - 1, y + i, x + w, y + Math.min(h, i + 2), colour);
        }
    }

    private boolean overBar(double x, double y) {
        // Half-open test matching the filled bar rectangle; it blocks panel hits, hover and scroll
        // under the bar.
        return x >= barX && x < barX + BAR_W && y >= barY && y < barY + barH;
    }

    /** The panel under a point: selection first, then the last listed. */
    private HudPanel at(double x, double y) {
        // The selected panel is tested first so it can still be grabbed where it overlaps others.
        // After that, panels later in the list win.
        if (selected != null) {
            HudPanel.Rect r = shownRect(selected);
            if (r != null && r.contains(x, y)) {
                return selected;
            }
        }
        for (int i = panels.size() - 1; i >= 0; i--) {
            HudPanel p = panels.get(i);
            HudPanel.Rect r = shownRect(p);
            if (r != null && r.contains(x, y)) {
                return p;
            }
        }
        return null;
    }

    // --- Input: click selects or arms a drag ------------------------------

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // Clicks on the bar go to its buttons.
        if (overBar(click.x(), click.y())) {
            return super.mouseClicked(click, doubled);
        }
        HudPanel p = at(click.x(), click.y());
        if (p == null) {
            return super.mouseClicked(click, doubled);
        }
        select(p);
        // Right click selects the panel and cycles it with p.cycle(), with no drag.
        if (click.button() == Keys.MOUSE_BUTTON_RIGHT) {
            p.cycle();
            return true;
        }
        if (click.button() != Keys.MOUSE_BUTTON_LEFT) {
            return false;
        }

        long now = System.nanoTime();
        // A second left click on the same panel within 300 ms pins it to its corner's spot.
        // Clearing lastClickOn stops a third click from counting again.
        if (p == lastClickOn && now - lastClickAt < 300_000_000L) {
            p.setSpot(HudPosition.of(p.corner()));
            lastClickOn = null;
            return true;
        }
        lastClickOn = p;
        lastClickAt = now;

        HudPanel.Rect r = shownRect(p);
        pressed = p;
        pressX = click.x();
        pressY = click.y();
        // Grab offset from the panel's shown corner, used by mouseDragged to keep the panel under
        // the cursor.
        grabX = click.x() - r.x();
        grabY = click.y() - r.y();
        return true;
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        // Without an armed press, drags go to the default handling.
        if (pressed == null) {
            return super.mouseDragged(click, dx, dy);
        }
        if (dragging == null) {
            // The press stays a click until the cursor moves DRAG_START px on either axis; a 2 px
            // move on both axes is still a click.
            if (Math.abs(click.x() - pressX) < DRAG_START
                && Math.abs(click.y() - pressY) < DRAG_START) {
                return true; // still inside the dead zone
            }
            dragging = pressed;
            // Drag starts from the current target, so layout() has no gap before the first snap.
            HudPanel.Rect r = target.get(dragging);
            dragX = r.x();
            dragY = r.y();
            pressedWasMoved = dragging.moved;
            // The drag starts at the panel's exact position, so it doesn't
            // jump to a new anchor.
            dragging.moved = true;
        }

        HudPanel.Rect r = target.get(dragging);
        int x = (int) Math.round(click.x() - grabX);
        int y = (int) Math.round(click.y() - grabY);
        // Clamped so the whole panel stays on screen. Example: width 400 and panel width 100 allow
        // x from 0 to 300.
        x = Math.max(0, Math.min(width - r.w(), x));
        y = Math.max(0, Math.min(height - r.h(), y));

        // Snap to the nearest corner's spot, the screen or other panels.
        snap(x, y, r.w(), r.h());
        return true;
    }

    private void snap(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        // Nearest corner is picked from the panel's centre.
        dragCorner = HudCorner.nearest(x + w / 2.0, y + h / 2.0, width, height);
        int[] home = dragging.locate(mc, width, height, w, h, true, dragCorner);
        guideX = guideY = null;
        // Capture range for the corner spot is SNAP + 3 = 8 px on both axes, wider than the 5 px
        // edge and panel snap.
        dragHome = Math.abs(x - home[0]) <= SNAP + 3
            && Math.abs(y - home[1]) <= SNAP + 3;
        if (dragHome) {
            // Close to the corner's own spot: land on it, and re-pin to the
            // corner on release.
            dragX = home[0];
            dragY = home[1];
            return;
        }
        // Each candidate pairs a panel position with the line where its guide is drawn: screen
        // edges inset by 4 px and the screen centre.
        int e = 4;
        List<int[]> xs = new ArrayList<>();
        List<int[]> ys = new ArrayList<>();
        xs.add(new int[] {e, e});
        xs.add(new int[] {width - e - w, width - e});
        xs.add(new int[] {(width - w) / 2, width / 2});
        ys.add(new int[] {e, e});
        ys.add(new int[] {height - e - h, height - e});
        ys.add(new int[] {(height - h) / 2, height / 2});

        for (HudPanel o : panels) {
            if (o == dragging) {
                continue;
            }
            HudPanel.Rect r = target.get(o);
            if (r == null) {
                continue;
            }
            // For every other placed panel: same left edge, same right edge, just right of it, and
            // just left of it, with a SNAP_GAP gap.
            xs.add(new int[] {r.x(), r.x()});
            xs.add(new int[] {r.x() + r.w() - w, r.x() + r.w()});
            xs.add(new int[] {r.x() + r.w() + SNAP_GAP, r.x() + r.w()});
            xs.add(new int[] {r.x() - SNAP_GAP - w, r.x()});
            ys.add(new int[] {r.y(), r.y()});
            ys.add(new int[] {r.y() + r.h() - h, r.y() + r.h()});
            ys.add(new int[] {r.y() + r.h() + SNAP_GAP, r.y() + r.h()});
            ys.add(new int[] {r.y() - SNAP_GAP - h, r.y()});
        }

        dragX = x;
        dragY = y;
        // Only candidates within SNAP px count; strict < keeps the first of equal distances.
        // Example: x 7 against the left edge candidate 4 gives d 3, so dragX becomes 4 and guideX
        // 4.
        int best = SNAP + 1;
        for (int[] c : xs) {
            int d = Math.abs(c[0] - x);
            // Candidates that would push the panel past a screen edge are skipped.
            if (d < best && c[0] >= 0 && c[0] + w <= width) {
                best = d;
                dragX = c[0];
                // Guide clamped to width − 1 so a line at the right edge is still drawn inside the
                // screen.
                guideX = Math.min(width - 1, c[1]);
            }
        }
        best = SNAP + 1;
        for (int[] c : ys) {
            int d = Math.abs(c[0] - y);
            if (d < best && c[0] >= 0 && c[0] + h <= height) {
                best = d;
                dragY = c[0];
                guideY = Math.min(height - 1, c[1]);
            }
        }
    }

    @Override
    public boolean mouseReleased(Click click) {
        if (dragging != null) {
            HudPanel p = dragging;
            HudPanel.Rect r = target.get(p);
            // Drag state is cleared first so the next frame lays the panel out normally.
            dragging = null;
            pressed = null;
            guideX = guideY = null;
            if (dragHome) {
                // Dropped on a corner's spot: restore the moved flag and
                // pin the panel to that corner.
                p.moved = pressedWasMoved;
                p.setSpot(HudPosition.of(dragCorner));
            } else {
                // Free drop: store the new position and save.
                p.moveTo(dragX, dragY, r.w(), r.h(), width, height);
                // A free drop stores the position through moveTo() with the panel size and screen
                // size, then saves.
                HudPanels.save();
            }
            // The glide toward the panel's new target starts from where it was dropped.
            shown.put(p, new float[] {dragX, dragY});
            return true;
        }
        if (pressed != null) {
            pressed = null;
            // Consumes the release of a plain click; the panel was already selected on press.
            return true; // press without a drag: already selected
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Scrolling over a panel, but not over the bar, selects it and changes its scale by one
        // step per notch, up for positive.
        HudPanel p = overBar(x, y) ? null : at(x, y);
        if (p != null && vertical != 0) {
            select(p);
            resize(p, vertical > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyPress event) {
        // Keys act on the selection only while no drag is running.
        if (selected != null && dragging == null) {
            int k = event.key();
            // Arrows nudge 1 px, or 10 px with Shift, clamped to the screen; each nudge stores and
            // saves straight away.
            int n = (event.modifiers() & Keys.MOD_SHIFT) != 0 ? 10 : 1;
            int ddx = k == Keys.KEY_LEFT ? -n : k == Keys.KEY_RIGHT ? n : 0;
            int ddy = k == Keys.KEY_UP ? -n : k == Keys.KEY_DOWN ? n : 0;
            if (ddx != 0 || ddy != 0) {
                HudPanel.Rect r = target.get(selected);
                if (r != null) {
                    int x = Math.max(0, Math.min(width - r.w(), r.x() + ddx));
                    int y = Math.max(0, Math.min(height - r.h(), r.y() + ddy));
                    selected.moveTo(x, y, r.w(), r.h(), width, height);
                    HudPanels.save();
                }
                return true;
            }
            if (k == Keys.KEY_DELETE || k == Keys.KEY_BACKSPACE) {
                // Delete and Backspace hide the selected panel.
                selected.setMode(HudMode.HIDDEN);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Clears the editing flag whichever way the screen is left.
        HudPanels.editing = false;
        super.removed();
    }

    @Override
    public void onClose() {
        // Clears the flag and hands control to `back` instead of the default close.
        HudPanels.editing = false;
        back.run();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the world keeps running
    }

    /** Opens the given screen. */
    static void show(Screen screen) {
        Screens.open(screen);
    }
}
