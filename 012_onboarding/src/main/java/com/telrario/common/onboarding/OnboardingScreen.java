package com.telrario.common.onboarding;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Keycaps;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.Look;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Interactive onboarding page screen.
 * <p>
 * Each page of the provider's current tour is laid out in one shared shell: a lead text, a visual with a side column of
 * paths, legend and toggles, then points, key binds and an optional action.
 */
public class OnboardingScreen extends GfxScreen {
    private static final int ICON = 16;
    private static final int LINE = 10;
    private static final int KEY_W = 72;
    private static final int GAP = 8;
    /** Full-size visual width. */
    private static final int VIS_W = 168;
    /** @see #VIS_W */
    private static final int VIS_H = 104;
    /** Reduced visual width, used when binds or stacked points need the room. */
    private static final int VIS_W_SMALL = 136;
    /** @see #VIS_W_SMALL */
    private static final int VIS_H_SMALL = 84;
    /** Gap between the visual and a side column laid next to it. */
    private static final int VIS_GAP = 10;
    /** Row pitch for path buttons. */
    private static final int PATH_ROW = 24;
    /** Visual height of {@link OnboardingPage.Swatch} legend rows. */
    private static final int LEGEND_ROW = 14;
    /** Visual height of {@link OnboardingPage.Toggle} rows. */
    private static final int TOGGLE_ROW = 20;
    /** Minimum height of a binding row's controls; detail text can grow the row. */
    private static final int BIND_ROW = 22;
    private static final int COMMAND_FILL = 0xFF0E1216;
    private static final int COMMAND_TEXT = 0xFF9CC8F5;

    private final OnboardingProvider provider;
    private final Screen parent;
    private final OnboardingChooserScreen chooser;
    private String tour;
    private List<OnboardingPage> pages;
    private Component[] results;
    private int index;
    private KeyMapping listening;
    /** When the current page came up; the visual's animated highlight runs on this. */
    private long pageAt = Util.getMillis();

    private Look look;
    private boolean house;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private final WalkFrame.Body body = new WalkFrame.Body();
    private int contentW;
    /** Column metrics as offsets into the content, shared by layout and paint so they can never disagree. */
    private int leadY;
    private int mediaY;
    private int visW;
    private int visH;
    private int sideX;
    private int sideW;
    private int legendY;
    private int pointsX;
    private int pointsY;
    private int pointsW;
    private int resultY;
    /** Row offset of each binding, set while laying out. */
    private final List<Integer> bindRowY = new ArrayList<>();

    public OnboardingScreen(OnboardingProvider provider, Screen parent, OnboardingChooserScreen chooser) {
        super(provider.name());
        this.provider = provider;
        this.parent = parent;
        this.chooser = chooser;
        this.tour = provider.startTour();
        this.pages = provider.pages(tour);
        // One result slot per page, null until that page's action has run.
        this.results = new Component[pages.size()];
    }

    /**
     * Switches to the given tour at the given page, clamping the page into range and clearing earlier results.
     */
    public OnboardingScreen at(String tour, int page) {
        this.tour = tour;
        this.pages = provider.pages(tour);
        this.results = new Component[pages.size()];
        // Clamps into 0 to size - 1. For example, page 7 of 5 pages becomes 4 and -3 becomes 0.
        // With no pages the index is 0, and init then ends the tour.
        this.index = Math.max(0, Math.min(page, pages.size() - 1));
        return this;
    }

    @Override
    protected void init() {
        // A live topic can grow or shrink while you sit on its page, so never let the result array or the page index point
        // past the end of what is actually there.
        pages = provider.pages(tour);
        // An empty tour ends as a finish, not an early exit.
        if (pages.isEmpty()) {
            end(false);
            return;
        }
        // copyOf keeps the results of pages that still exist. It pads new pages with null or cuts
        // off removed ones.
        if (results.length != pages.size()) {
            results = Arrays.copyOf(results, pages.size());
        }
        if (index >= pages.size()) {
            index = pages.size() - 1;
        }
        OnboardingPage page = pages.get(index);

        look = KitFrame.look();
        house = KitFrame.house(look);
        // init runs again on every rebuild, so the body's old widgets are dropped before placing
        // new ones.
        body.clear();

        int pad = KitFrame.inset(look) + 2;
        boxW = WalkFrame.width(this.width);
        boxX = (this.width - boxW) / 2;
        // Measure first: the view needs its full height to know whether it must scroll at all.
        int full = layout(page, boxW - 2 * pad, false);
        boxH = Math.min(full + 2 * pad, WalkFrame.room(this.height));
        boxY = WalkFrame.top(this.height, boxH);
        body.setBounds(boxX, boxY, boxW, boxH, pad, house);

        // The rows reflow to the width the scrollbar leaves, then are placed at it.
        contentW = body.view.layout(w -> layout(page, w, false));
        layout(page, contentW, true);

        // The body decides which of its widgets are visible and clickable.
        body.forEach(this::addWidget);
        body.apply();

        // Footer buttons are added straight to the screen, outside the body, so they do not scroll
        // with the content.
        footer(page);
    }

    /**
     * Lays the page out in content offsets: the lead on top, then the visual beside a side column of paths, legend, toggles
     * and (when they fit) points, then points, binds and the action or its result below. Widgets are only placed when
     * {@code place} is set. Assigns the shared column metrics and returns the total height.
     */
    private int layout(OnboardingPage page, int w, boolean place) {
        int y = 0;
        boolean any = false;
        if (page.hasLead()) {
            leadY = y;
            y += this.font.split(page.lead(), w).size() * LINE;
            any = true;
        }

        boolean vis = page.hasVisual();
        // Width the side column gets beside a full-size visual.
        int sideFull = vis ? w - VIS_W - VIS_GAP : w;
        int controlsH = sideControlsHeight(page);
        // Points join the side column unless a visual with side controls leaves them too little height.
        boolean pointsBeside = page.hasPoints()
                && (!vis || !page.hasSideControls() || controlsH + GAP + measurePoints(page, sideFull) <= VIS_H);
        // Shrink the visual when binds, or points stacked below, need the room, unless the provider keeps one size.
        boolean small = !provider.samePictureSize() && (page.hasBinds() || page.hasPoints() && !pointsBeside);
        visW = vis ? small ? VIS_W_SMALL : VIS_W : 0;
        visH = vis ? small ? VIS_H_SMALL : VIS_H : 0;
        sideX = vis ? visW + VIS_GAP : 0;
        sideW = w - sideX;
        // The gap under the lead is added only when the media row will hold something.
        if (any && (vis || page.hasSideControls() || pointsBeside)) {
            y += GAP;
        }
        mediaY = y;

        int sy = y;
        boolean side = false;
        if (page.hasPaths()) {
            for (OnboardingPage.Path p : page.paths()) {
                if (place) {
                    KitButton b = new KitButton(look, 0, 0, sideW, 20, p.label(), () -> pickTour(p.tour()))
                            .chosen(() -> picked(p))
                            .toggle();
                    b.setTooltip(Tooltip.create(p.tip()));
                    body.put(b, sideX, sy);
                }
                sy += PATH_ROW;
            }
            // The last path row keeps only its 20-pixel button, without the 4-pixel spacing under
            // it. For example, three paths take 3 * 24 - 4 = 68. sideControlsHeight must give the
            // same figure, or the beside-or-below choice would not match what is placed.
            sy -= PATH_ROW - 20;
            side = true;
        }
        if (page.hasLegend()) {
            if (side) {
                sy += GAP;
            }
            legendY = sy;
            sy += page.legend().size() * LEGEND_ROW - 4;
            side = true;
        }
        if (page.hasToggles()) {
            if (side) {
                sy += GAP;
            }
            for (OnboardingPage.Toggle t : page.toggles()) {
                if (place) {
                    KitCheckbox box = new KitCheckbox(
                            0, 0, sideW, toggleLabel(t),
                            () -> t.get().getAsBoolean(),
                            v -> {
                                t.set().accept(v);
                                // Rebuilt so the label and tooltip, which read the blocked note
                                // when placed, follow the new value.
                                rebuildWidgets();
                            }
                    );
                    box.setTooltip(Tooltip.create(toggleTip(t)));
                    // The checkbox sits 2 below its row's offset.
                    body.put(box, sideX, sy + 2);
                }
                sy += TOGGLE_ROW;
            }
            side = true;
        }
        // Points ride the media area when it has room; otherwise they place below.
        if (pointsBeside) {
            if (side) {
                sy += GAP;
            }
            pointsX = sideX;
            pointsY = sy;
            pointsW = sideW;
            sy += measurePoints(page, sideW);
            side = true;
        }
        // The media row is as tall as its visual or its side column, whichever is greater, so the next row always lands
        // below everything.
        int mediaH = Math.max(visH, side ? sy - mediaY : 0);
        if (mediaH > 0) {
            y = mediaY + mediaH;
            any = true;
        }

        // Points that did not fit beside anything place here instead.
        if (page.hasPoints() && !pointsBeside) {
            if (any) {
                y += GAP;
            }
            pointsX = 0;
            pointsY = y;
            pointsW = w;
            y += measurePoints(page, w);
            any = true;
        }

        if (page.hasBinds()) {
            if (any) {
                y += GAP;
            }
            if (place) {
                // Only the placing pass resets the row offsets, so measuring passes never leave
                // paint with offsets from some other width.
                bindRowY.clear();
            }
            for (OnboardingPage.Bind bind : page.binds()) {
                if (place) {
                    bindRowY.add(y);
                    // A bind whose mapping is null places no controls, but its row height still
                    // counts, so later rows keep their places.
                    placeBind(bind, w, y);
                }
                y += getBindRowHeight(bind, w);
            }
            // Trims the trailing spacing of the last row. A row with no detail is 24, which is
            // BIND_ROW plus 2.
            y -= 2;
            any = true;
        }

        if (this.results[this.index] != null || page.hasAction()) {
            if (any) {
                y += GAP;
            }
            resultY = y;

            if (this.results[this.index] != null) {
                y += this.font.split(this.results[this.index], w).size() * LINE;
            } else {
                // The button is at least 160 wide, or the label width plus 20, capped at the
                // content width. For example, a 200-wide label gives 220, or 200 when w is 200.
                int bw = Math.min(w, Math.max(160, this.font.width(page.actionLabel()) + 20));
                if (place) {
                    body.put(new KitButton(
                            this.look,
                            0,
                            0,
                            bw,
                            20,
                            page.actionLabel(),
                            () -> {
                                // The result is stored for the current page and the rebuild shows
                                // its text in place of the button. Results survive paging back and
                                // forth.
                                this.results[this.index] = page.action().get();
                                this.rebuildWidgets();
                            }
                    ), (w - bw) / 2, y);
                }
                y += 20;
            }
        }
        return y;
    }

    /** Height of the side column's paths, legend and toggles. */
    private int sideControlsHeight(OnboardingPage page) {
        int h = 0;
        if (page.hasPaths()) {
            // Must match the side-column steps in layout (the trailing-spacing trims and the GAP
            // between groups), since the points-beside choice rests on this height.
            h += page.paths().size() * PATH_ROW - (PATH_ROW - 20);
        }
        if (page.hasLegend()) {
            h += (h > 0 ? GAP : 0) + page.legend().size() * LEGEND_ROW - 4;
        }
        if (page.hasToggles()) {
            h += (h > 0 ? GAP : 0) + page.toggles().size() * TOGGLE_ROW;
        }
        return h;
    }

    private void placeBind(OnboardingPage.Bind bind, int w, int y) {
        KeyMapping key = bind.key().get();
        if (key == null) {
            return;
        }

        KitButton reset = new KitButton(
                this.look,
                0,
                0,
                20,
                20,
                Component.translatable("controls.reset"),
                () -> {
                    key.setKey(key.getDefaultKey());
                    applyBindings();
                }
        ).ghost(Icons.UNDO);
        // Reset is disabled while the mapping is already on its default.
        reset.active = !key.isDefault();
        reset.setTooltip(Tooltip.create(Component.translatable("controls.reset")));
        body.put(reset, w - 20, y);

        // Clashes are checked against all current key mappings.
        List<KeyMapping> clashes = clashes(key);
        KitButton keyButton = new KitButton(
                this.look,
                0,
                0,
                KEY_W,
                20,
                bindLabel(key, !clashes.isEmpty()),
                () -> {
                    this.listening = key;
                    this.rebuildWidgets();
                }
        ).chosen(() -> this.listening == key);
        keyButton.setTooltip(Tooltip.create(bindTip(clashes)));
        // The key button sits left of the reset button with a 2-pixel gap, at w - 94.
        body.put(keyButton, w - 20 - 2 - KEY_W, y);
    }

    private void footer(OnboardingPage page) {
        int y = WalkFrame.navY(this.height);
        int right = this.boxX + this.boxW;
        // While a path is still untaken the length is unknown, so the button never reads "done".
        boolean last = lengthKnown() && this.index == this.pages.size() - 1;

        if (this.index > 0) {
            Component back = Component.translatable("telrario.onboarding.back");
            addRenderableWidget(new KitButton(
                    this.look,
                    this.boxX,
                    y,
                    WalkFrame.buttonW(this.font, back, 80),
                    20,
                    back,
                    () -> turnTo(this.index - 1)
            ));
        }

        // On a page with paths, the next button appears only once one of them is picked.
        boolean onward = !page.hasPaths();
        if (!onward) {
            for (OnboardingPage.Path p : page.paths()) {
                if (picked(p)) {
                    onward = true;
                    break;
                }
            }
        }
        if (onward) {
            Component next = Component.translatable(last ? "telrario.onboarding.done" : "telrario.onboarding.next");
            int nw = WalkFrame.buttonW(this.font, next, 100);
            addRenderableWidget(new KitButton(this.look, right - nw, y, nw, 20, next, () -> {
                if (last) {
                    end(false);
                } else {
                    turnTo(this.index + 1);
                }
            }));
        }

        // The last page has no skip button; its next button ends the tour instead.
        if (!last) {
            String command = this.provider.reopenCommand();
            Component tip = command == null
                    ? Component.translatable("telrario.onboarding.exit.tip")
                    : Component.translatable("telrario.onboarding.exit.tip.command", command);
            Component label = Component.translatable("telrario.onboarding.skip");
            int sw = WalkFrame.buttonW(this.font, label, 60);
            KitButton skip = new KitButton(this.look, (this.width - sw) / 2, y, sw, 20, label, () -> end(true));
            skip.setTooltip(Tooltip.create(tip));
            addRenderableWidget(skip);
        }
    }

    private void pickTour(String picked) {
        // Picking the tour already taken, or one it lies under, keeps the results gathered so far.
        boolean same = picked.equals(this.tour) || (this.tour != null && this.tour.startsWith(picked + "/"));
        if (!same) {
            this.tour = picked;
            // A new tour drops the results for pages after this one. init pads the array back out
            // with nulls once the new tour's pages are loaded.
            this.results = Arrays.copyOf(this.results, Math.min(this.results.length, this.index + 1));
        }
        // Pages that ask to stay on a pick are rebuilt in place instead of turning.
        if (this.index < this.pages.size() && this.pages.get(this.index).stayOnPick()) {
            this.listening = null;
            this.rebuildWidgets();
            return;
        }
        turnTo(this.index + 1);
    }

    private boolean picked(OnboardingPage.Path p) {
        return (this.tour != null) && (this.tour.equals(p.tour()) || this.tour.startsWith(p.tour() + "/"));
    }

    private void turnTo(int i) {
        this.listening = null;
        this.index = i;
        this.pageAt = Util.getMillis();
        // Each page starts scrolled to the top.
        this.body.view.scrollTo(0);
        this.rebuildWidgets();
    }

    private void end(boolean exited) {
        // Exiting counts as early while pages remain ahead or the length is still unknown.
        boolean early = exited && (!lengthKnown() || this.index < this.pages.size() - 1);
        Onboarding.ended(this.provider, early, this.parent, this.chooser);
    }

    /** Whether there is an end to count up to yet, i.e. whether a path has been taken. */
    private boolean lengthKnown() {
        // A tour is taken once a path is picked, and a first page without paths has a fixed length
        // from the start.
        return this.tour != null || !this.pages.getFirst().hasPaths();
    }

    /** Width of a point's symbol column: a command panel, an icon, caplets, or one badge wide. */
    private int pointIconW(OnboardingPage.Point p) {
        if (p.command() != null) {
            // The command text is drawn 4 in from the panel's left edge, so 8 covers both sides.
            return this.font.width(p.command()) + 8;
        }
        if (p.icon() != null) {
            return Math.max(ICON, p.icon().w());
        }
        if (p.keys().isEmpty() && p.caps().isEmpty()) {
            // 6 is the width of the small square bullet drawn when there is no glyph.
            return p.glyph() == null ? 6 : ICON;
        }

        int w = 0;
        for (String cap : capsOf(p)) {
            w += Draw.keycapWidth(this.font, cap, ICON) + 2;
        }
        // Drops the spacing after the last cap. For example, caps of 16 and 20 give 16 + 2 + 20 =
        // 38.
        return w - 2;
    }

    /** Wrapped lines for a point's text beside its symbol column. */
    private List<FormattedCharSequence> pointLines(OnboardingPage.Point p, int w) {
        // The text column never narrows below 40, even when the symbol column takes most of the
        // width.
        return this.font.split(p.text(), Math.max(40, w - pointIconW(p) - 6));
    }

    private int measurePoint(OnboardingPage.Point p, int w) {
        // A point is at least one icon tall, plus 3 spacing. For example, three lines give 30 + 3
        // = 33.
        return Math.max(ICON, pointLines(p, w).size() * LINE) + 3;
    }

    private int measurePoints(OnboardingPage page, int w) {
        int h = 0;
        for (OnboardingPage.Point p : page.points()) {
            h += measurePoint(p, w);
        }
        // Drops the spacing under the last point.
        return h - 3;
    }

    private int getBindRowHeight(OnboardingPage.Bind bind, int w) {
        if (bind.detail() == null) {
            return 24;
        }

        // For example, a detail of two lines gives 22 + 20 + 4 = 46.
        return BIND_ROW + this.font.split(bind.detail(), w).size() * LINE + 4;
    }

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        // In a world without the house look, the game stays visible behind the screen.
        if (!house && this.minecraft.level != null) {
            extractTransparentBackground(ctx);
        } else {
            super.extractBackground(ctx, mouseX, mouseY, delta);
        }
        // init may have ended the tour on an empty page list, and there is nothing to paint.
        if (this.pages.isEmpty()) {
            return;
        }
        House.refresh();

        OnboardingPage page = this.pages.get(this.index);
        WalkFrame.title(ctx, this.font, page.title(), this.width);
        paintSteps(ctx);

        KitFrame.panel(ctx, this.look, this.boxX, this.boxY, this.boxW, this.boxH);
        // Time on this page, which drives the visual's animation and its highlighted point.
        long t = Util.getMillis() - this.pageAt;

        // Page text is drawn inside the view's clip, offset by its scroll position.
        int left = this.body.view.contentX();
        int top = this.body.top();
        int w = this.contentW;
        boolean shadowed = KitFrame.shadow(this.look);
        this.body.view.clip(ctx);

        if (page.hasLead()) {
            int y = top + leadY;
            for (FormattedCharSequence line : this.font.split(page.lead(), w)) {
                ctx.text(this.font, line, left, y, KitFrame.text(this.look), shadowed);
                y += LINE;
            }
        }

        int active = -1;
        if (page.hasVisual()) {
            page.visual().render(ctx, this.font, left, top + mediaY, visW, visH, t);
            // Index of the point or legend row the visual is currently highlighting, or -1 when
            // there is no visual.
            active = page.visual().activePoint(t);
        }
        if (page.hasLegend()) {
            drawLegend(ctx, page, left + sideX, top + legendY, sideW, active);
        }
        if (page.hasPoints()) {
            // With a legend the highlight goes to the legend; otherwise it goes to a point.
            paintPoints(ctx, page, left + pointsX, top + pointsY, pointsW, page.hasLegend() ? -1 : active);
        }
        if (page.hasBinds()) {
            paintBinds(ctx, page, left, top, w);
        }

        if (this.results[this.index] != null) {
            int y = top + resultY;
            for (FormattedCharSequence line : this.font.split(this.results[this.index], w)) {
                ctx.text(this.font, line, left, y, KitStyle.good(), shadowed);
                y += LINE;
            }
        }

        // Buttons draw after the clipped text and the clip is lifted before the scrollbar: otherwise a button scrolled behind
        // the frame's edge paints over the footer, and the scrollbar is clipped by the very thing it scrolls.
        this.body.render(ctx, mouseX, mouseY, delta);
        this.body.view.unclip(ctx);
        this.body.view.renderBar(ctx, mouseX, mouseY);
    }

    /** Draws the page progress ticks, with the provider name and step count beside them when they fit. */
    private void paintSteps(Gfx ctx) {
        if (!lengthKnown()) {
            // No end to count up to yet.
            return;
        }
        int cx = this.width / 2;
        int y = WalkFrame.STEPS_Y;
        int n = this.pages.size();
        int seg = 4;
        int gap = 3;
        int cur = 12;
        // For example, with 5 pages the ticks span 4 * 7 + 12 = 40.
        int stepsW = (n - 1) * (seg + gap) + cur;
        int x = cx - stepsW / 2;

        int done = this.house ? House.accent() : 0xFFA0A0A0;
        for (int i = 0; i < n; i++) {
            int w = (i == this.index) ? cur : seg;
            int ink = (i == this.index) ? 0xFFFFFFFF : i < this.index ? done : 0x60FFFFFF;
            // A dark strip one pixel lower shadows each tick.
            ctx.fill(x, y + 1, x + w, y + 4, 0xC0000000);
            ctx.fill(x, y, x + w, y + 3, ink);
            x += w + gap;
        }

        // Provider name on the left and step count on the right of the ticks, each only if it clears them.
        int py = y - 2;
        String name = this.provider.name().getString();
        // The name is drawn only if it ends at least GAP left of the ticks.
        if (this.boxX + this.font.width(name) + GAP <= cx - stepsW / 2) {
            ctx.text(this.font, name, this.boxX, py, 0xFF8A9199, true);
        }
        String step = I18n.get("telrario.onboarding.step", this.index + 1, this.pages.size());
        int stepX = this.boxX + this.boxW - this.font.width(step);
        if (stepX >= cx + stepsW / 2 + GAP) {
            ctx.text(this.font, step, stepX, py, 0xFF8A9199, true);
        }
    }

    private void drawLegend(Gfx ctx, OnboardingPage page, int x, int y, int w, int active) {
        boolean shadowed = KitFrame.shadow(this.look);
        for (int i = 0; i < page.legend().size(); i++) {
            var swatch = page.legend().get(i);
            boolean on = i == active;
            if (on) {
                ctx.fill(x - 2, y - 2, x + w, y + LEGEND_ROW - 3, KitStyle.hover());
            }
            // The swatch's colour is forced fully opaque.
            ctx.fill(x, y, x + 9, y + 9, 0xFF000000 | swatch.rgb());
            Draw.outline(ctx, x, y, 9, 9, 0xFF000000);
            ctx.text(this.font, Text.trim(this.font, swatch.label().getString(), w - 16),
                    x + 15, y + 1, on ? KitFrame.strong(this.look) : KitFrame.text(this.look), shadowed);
            y += LEGEND_ROW;
        }
    }

    private void paintPoints(Gfx ctx, OnboardingPage page, int x, int y, int w, int active) {
        boolean shadowed = KitFrame.shadow(this.look);
        for (int i = 0; i < page.points().size(); i++) {
            OnboardingPage.Point p = page.points().get(i);
            boolean on = i == active;
            int iw = pointIconW(p);
            // The row height without the trailing 3 spacing that measurePoint adds.
            int h = measurePoint(p, w) - 3;

            if (on) {
                ctx.fill(x - 2, y - 1, x + w, y + h + 1, KitStyle.hover());
            }

            List<FormattedCharSequence> lines = pointLines(p, w);
            // The symbol and the text lines are centred vertically within the row.
            int iconY = y + (h - ICON) / 2;
            if (p.command() != null) {
                ctx.fill(x, iconY + 1, x + iw, iconY + ICON - 1, COMMAND_FILL);
                Draw.outline(ctx, x, iconY + 1, iw, ICON - 2, this.house ? 0xFF000000 : 0xFF555555);
                ctx.text(this.font, p.command(), x + 4, iconY + 4, COMMAND_TEXT, false);
            } else if (p.icon() != null) {
                OnboardingIcons.Icon icon = p.icon();
                GuiSprites.blit(ctx, icon.sprite(), x + (iw - icon.w()) / 2, iconY + (ICON - icon.h()) / 2, icon.w(), icon.h());
            } else if (p.keys().isEmpty() && p.caps().isEmpty()) {
                if (p.glyph() != null) {
                    // Glyph points are drawn on a plate that lights up with the point.
                    KitStyle.plate(ctx, p.glyph(), x, iconY, ICON, on, on ? Draw.Plate.ON : Draw.Plate.NORMAL);
                } else {
                    ctx.fill(x + 1, y + h / 2 - 2, x + 5, y + h / 2 + 2,
                            this.house ? House.accent() : KitFrame.dim(this.look));
                }
            } else {
                int px = x;
                for (String cap : capsOf(p)) {
                    px += Draw.keycap(ctx, this.font, cap, px, iconY, ICON) + 2;
                }
            }

            int ty = y + (h - lines.size() * LINE) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                ctx.text(this.font, line, x + iw + GAP - 2, ty,
                        on ? KitFrame.strong(this.look) : KitFrame.text(this.look), shadowed);
                ty += LINE;
            }
            y += h + 3;
        }
    }

    private void paintBinds(Gfx ctx, OnboardingPage page, int x, int top, int w) {
        boolean shadowed = KitFrame.shadow(this.look);
        // The name column leaves room for the key button, the reset button, their 2 gap and 6
        // more: w - 100.
        int nameW = w - KEY_W - 20 - 2 - 6;
        // It stops at the placed rows too, in case the page holds more binds than were laid out.
        for (int i = 0; i < page.binds().size() && i < this.bindRowY.size(); i++) {
            OnboardingPage.Bind bind = page.binds().get(i);
            int y = top + this.bindRowY.get(i);
            int nameX = x;

            OnboardingIcons.Icon icon = bind.icon();
            if (icon != null) {
                GuiSprites.blit(ctx, icon.sprite(), x, y + (20 - icon.h()) / 2, icon.w(), icon.h());
                nameX += icon.w() + 6;
            }

            KeyMapping key = bind.key().get();
            boolean clash = key != null && !clashes(key).isEmpty();
            // The name loses room to the icon and, on a clash, to the warning icon.
            int room = nameW - (nameX - x) - (clash ? ICON + 2 : 0);
            ctx.text(this.font, Text.trim(this.font, bind.name().getString(), room), nameX, y + 6, KitFrame.text(this.look), shadowed);

            if (clash) {
                Icons.WARNING.draw(ctx, x + nameW - ICON, y + 2);
            }
            if (bind.detail() != null) {
                int py = y + BIND_ROW;
                for (FormattedCharSequence line : this.font.split(bind.detail(), w)) {
                    ctx.text(this.font, line, x, py, KitFrame.dim(this.look), shadowed);
                    py += LINE;
                }
            }
        }
    }

    private static List<String> capsOf(OnboardingPage.Point p) {
        List<String> out = new ArrayList<>(p.keys().size() + p.caps().size());
        for (Supplier<KeyMapping> k : p.keys()) {
            out.add(capOf(k.get()));
        }
        out.addAll(p.caps());
        return out;
    }

    static String capOf(KeyMapping key) {
        // A missing or unbound mapping shows the unbound text as its cap.
        return (key == null || key.isUnbound()) ? Component.translatable("telrario.onboarding.unbound").getString()
                : Keycaps.label(key);
    }

    // ───────────────── Keys & Buttons ─────────────────

    @Override
    public boolean keyPressed(KeyPress event) {
        if (this.listening != null) {
            // Escape unbinds the mapping being listened for instead of closing the screen.
            this.listening.setKey(event.isEscape() ? InputConstants.UNKNOWN : VanillaCalls.key(event));
            applyBindings();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // Capture the keymap before the normal widget handling, so a mouse bind works even when it lands on a button.
        if (this.listening != null) {
            // The clicked mouse button becomes the binding.
            this.listening.setKey(InputConstants.Type.MOUSE.getOrCreate(click.button()));
            applyBindings();
            return true;
        }
        if (this.body.view.mouseClicked(click.x(), click.y())) {
            // Move the widgets to the view's new scroll position.
            this.body.apply();
            return true;
        }
        if (this.body.blocked(click.x(), click.y())) {
            // Clicks on the view's empty area do not fall through to the screen.
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        if (this.body.view.mouseDragged(click.y())) {
            this.body.apply();
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // The view's drag always ends on release, then the event still reaches the widgets.
        this.body.view.mouseReleased();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        if (this.body.view.mouseScrolled(mouseX, mouseY, v)) {
            this.body.apply();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    /** Stops listening, refreshes the key map, saves the options and rebuilds the widgets. */
    private void applyBindings() {
        this.listening = null;
        // Rebuilds the key lookup so the changed binding takes effect.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        this.rebuildWidgets();
    }

    /** Other mappings on the same key; debug mappings only count when this one is a debug mapping itself. */
    private static List<KeyMapping> clashes(KeyMapping key) {
        List<KeyMapping> out = new ArrayList<>();
        if (key.isUnbound()) {
            return out;
        }
        boolean debug = isDebug(key);
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            // Same key, excluding the mapping itself.
            if (other != key && other.same(key) && (debug || !isDebug(other))) {
                out.add(other);
            }
        }
        return out;
    }

    /** Whether the mapping belongs to the debug category. */
    private static boolean isDebug(KeyMapping key) {
        return key.getCategory() == KeyMapping.Category.DEBUG;
    }

    private Component bindLabel(KeyMapping key, boolean clash) {
        if (key == this.listening) {
            // The arrows mark the mapping waiting for a key.
            return Component.literal("> ").append(key.getTranslatedKeyMessage()).append(" <");
        }
        if (key.isUnbound()) {
            return Component.translatable("telrario.onboarding.unbound");
        }
        return key.getTranslatedKeyMessage();
    }

    /** The button's why: how to bind, and which keys are fighting over this one's. */
    private static Component bindTip(List<KeyMapping> clashes) {
        Component how = Component.translatable("telrario.onboarding.bind.tip");
        if (clashes.isEmpty()) {
            return how;
        }
        MutableComponent tip = Component.translatable("telrario.onboarding.clash").withStyle(ChatFormatting.RED);
        for (KeyMapping other : clashes) {
            tip.append(Component.literal("\n• ").withStyle(ChatFormatting.GRAY))
                    .append(Component.translatable(other.getName()).withStyle(ChatFormatting.WHITE));
        }
        return tip.append(Component.literal("\n\n")).append(how.copy().withStyle(ChatFormatting.GRAY));
    }

    /** The row's name, followed by the blocked note when there is one. */
    private static Component toggleLabel(OnboardingPage.Toggle t) {
        Component blocked = t.blocked() == null ? null : t.blocked().get();
        return blocked == null ? t.label() : Component.empty().append(t.label()).append(blocked);
    }

    /** The why, plus the way out when there is one and the row is stuck. */
    private static Component toggleTip(OnboardingPage.Toggle t) {
        Component blocked = t.blocked() == null ? null : t.blocked().get();
        // The way-out lead is used only when the row is blocked and a blocked tip is given.
        Component lead = blocked == null || t.blockedTip() == null ? null : t.blockedTip().get();
        if (lead == null) {
            return t.tip();
        }
        return Component.empty()
                .append(lead.copy().withStyle(ChatFormatting.GOLD))
                .append("\n\n")
                .append(t.tip());
    }

    @Override
    public void onClose() {
        // Closing while listening only stops listening and stays on the page.
        if (this.listening != null) {
            this.listening = null;
            this.rebuildWidgets();
            return;
        }
        end(true);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
