/*
 * Shows a scrollable changelog of unseen changes grouped by provider, one card per change, with
 * checkboxes for changes that carry a switch. The constructor copies each switch's current value
 * into a pending map; the checkboxes edit only that map, and nothing is applied until Done. Layout
 * runs through placeCards, first to measure at a given width and then to build the Card list and
 * register checkboxes, and painting walks the providers in the same order, so both must stay in
 * step. Done writes changed values, saves each touched provider and optionally marks the changes
 * seen; Later just returns to the parent screen.
 */
package com.telrario.common.onboarding;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Changelog of what's new per provider. Each change is a group card with its
 * visual on the left (or above, when there is no room) and its text beside or
 * below it. A change with a switch gets a checkbox; "Done" applies and saves
 * the choices, then marks the changes seen when recording.
 */
public class WhatsNewScreen extends GfxScreen {
    private static final int LINE = 10;
    private static final int PAD = 7;
    private static final int CARD_GAP = 6;
    private static final int MOD_GAP = 6;
    private static final int HEAD_H = 14;
    /**
     * VIS_W caps the visual's width beside the text; VIS_MIN_W and SIDE_MIN_W are the smallest
     * visual and text column that still allow the side-by-side layout.
     */
    private static final int VIS_W = 150;
    private static final int VIS_MIN_W = 96;
    private static final int SIDE_MIN_W = 150;
    private static final int VIS_GAP = 10;
    private static final float VIS_RATIO = 0.62F;
    private static final int VIS_ABOVE_MAX_H = 90;

    /**
     * All coordinates are relative to the content origin and the scroll offset, not the screen;
     * painting adds the view's contentX and body top.
     */
    private record Card(WhatsNew.Change change, int y, int h, int visX, int visY, int visW, int visH, int textX,
            int textW, List<FormattedCharSequence> title, List<FormattedCharSequence> text, int textY) {}

    private final Screen parent;
    private final List<WhatsNew.Unseen> shown;
    private final boolean record;
    /**
     * Keyed by object identity, so two changes that compare equal still keep separate choices; it
     * holds only changes with a switch.
     */
    private final Map<WhatsNew.Change, Boolean> chosen = new IdentityHashMap<>();
    /**
     * Time base for the visuals' animation: painting passes the milliseconds since the screen
     * opened.
     */
    private final long openedAt = Util.getMillis();

    private Look look;
    private boolean house;
    private int boxX, boxY, boxW, boxH, contentW;
    private final WalkFrame.Body body = new WalkFrame.Body();
    private final List<Card> cards = new ArrayList<>();

    WhatsNewScreen(Screen parent, List<WhatsNew.Unseen> shown, boolean record) {
        super(shown.size() == 1
                ? Component.translatable("telrario.onboarding.whatsnew.title.one",
                        shown.getFirst().provider().name())
                : Component.translatable("telrario.onboarding.whatsnew.title"));
        this.parent = parent;
        // The copy fixes the order that layout, painting and done all walk.
        this.shown = List.copyOf(shown);
        this.record = record;
        // Seeding with the live value means an untouched checkbox equals the current setting, so
        // done writes nothing for it.
        for (WhatsNew.Unseen u : shown)
            for (WhatsNew.Change c : u.changes())
                if (c.hasSwitch()) chosen.put(c, c.get().getAsBoolean());
    }

    /**
     * Provider headings appear only with more than one provider; placeCards and painting both test
     * this, so their offsets agree.
     */
    private boolean headings() { return shown.size() > 1; }

    @Override
    protected void init() {
        look = KitFrame.look();
        house = KitFrame.house(look);
        // init runs again on resize, so the old checkboxes are dropped before new ones are placed.
        body.clear();

        // The box is as tall as the cards, up to the walk-frame room; beyond
        // that the cards scroll inside it.
        int pad = KitFrame.inset(look) + 2;
        boxW = WalkFrame.width(width);
        boxX = (width - boxW) / 2;
        // A measuring pass at the widest content width sizes the box, capped by the walk-frame
        // room; taller content scrolls.
        boxH = Math.min(placeCards(boxW - 2 * pad, false) + 2 * pad, WalkFrame.room(height));
        boxY = WalkFrame.top(height, boxH);
        body.setBounds(boxX, boxY, boxW, boxH, pad, house);
        // The view calls back with widths to measure and settles on the content width; the second
        // pass at that width builds the real cards and checkboxes.
        contentW = body.view.layout(w -> placeCards(w, false));
        placeCards(contentW, true);
        body.forEach(this::addWidget);
        body.apply();

        // Later sits at the box's left edge and Done at its right edge, on the navigation row
        // below the box.
        int y = WalkFrame.navY(height);
        Component laterLabel = Component.translatable("telrario.onboarding.chooser.later");
        KitButton later = new KitButton(look, boxX, y,
                WalkFrame.buttonW(font, laterLabel, 90), 20, laterLabel, this::onClose);
        later.setTooltip(Tooltip.create(Component.translatable("telrario.onboarding.whatsnew.later.tip")));
        addRenderableWidget(later);
        Component doneLabel = Component.translatable("gui.done");
        int doneW = WalkFrame.buttonW(font, doneLabel, 100);
        KitButton done = new KitButton(look, boxX + boxW - doneW, y, doneW, 20, doneLabel, this::done);
        done.setTooltip(Tooltip.create(Component.translatable("telrario.onboarding.whatsnew.done.tip")));
        addRenderableWidget(done);
    }

    /**
     * Lays all the change cards out for {@code w}, registering their switches when {@code place};
     * returns the total height.
     */
    private int placeCards(int w, boolean place) {
        // Only the placing pass clears, so measuring passes leave the cards being painted
        // untouched.
        if (place) cards.clear();
        int y = 0;
        boolean first = true;
        for (WhatsNew.Unseen u : shown) {
            if (headings()) {
                // The gap goes only between providers, never above the first heading.
                if (!first) y += MOD_GAP;
                y += HEAD_H;
            }
            first = false;
            for (WhatsNew.Change c : u.changes()) {
                Card card = card(c, y, w);
                if (place) {
                    cards.add(card);
                    if (c.hasSwitch()) {
                        Component label = c.switchLabel() != null ? c.switchLabel() : c.title();
                        KitCheckbox box = new KitCheckbox(0, 0, card.textW(), label,
                                () -> chosen.getOrDefault(c, false), v -> chosen.put(c, v));
                        // Placed at the card's bottom, in the 22 pixels that card() reserves for a
                        // switch.
                        body.put(box, card.textX(), card.y() + card.h() - PAD - 16);
                    }
                }
                y += card.h() + CARD_GAP;
            }
        }
        // Drops the gap after the last card; with no cards and no headings, -6 becomes 0.
        return Math.max(0, y - CARD_GAP);
    }

    private Card card(WhatsNew.Change c, int y, int w) {
        int inner = w - 2 * PAD;
        boolean vis = c.visual() != null;
        // With w=400, inner is 386 and 386-96-10=280 is at least 150, so the visual sits beside;
        // with w=250, inner is 236 and 130 falls short, so it goes above.
        boolean beside = vis && inner - VIS_MIN_W - VIS_GAP >= SIDE_MIN_W;
        int visW = 0, visH = 0, visX = PAD, visY = y + PAD;
        int textX = PAD, textW = inner;
        if (beside) {
            // For inner 386: min(150, 226)=150, so visW is 150, visH round(93.0)=93, textX 167 and
            // textW 226.
            visW = Math.max(VIS_MIN_W, Math.min(VIS_W, inner - VIS_GAP - SIDE_MIN_W));
            visH = Math.round(visW * VIS_RATIO);
            textX = PAD + visW + VIS_GAP;
            textW = inner - visW - VIS_GAP;
        } else if (vis) {
            // For inner 236: round(146.32)=146 is capped at 90, visW round(145.16)=145, centred at
            // visX 7+45=52.
            visH = Math.min(VIS_ABOVE_MAX_H, Math.round(inner * VIS_RATIO));
            visW = Math.round(visH / VIS_RATIO);
            visX = PAD + (inner - visW) / 2;
        }
        List<FormattedCharSequence> title = font.split(c.title().copy().withStyle(ChatFormatting.BOLD), textW);
        List<FormattedCharSequence> text = c.text() == null || c.text().getString().isEmpty()
                ? List.of() : font.split(c.text(), textW);
        // Text height: 10 per title line, 3 pixels and 10 per line for body text when present, and
        // 22 for a checkbox.
        int words = title.size() * LINE + (text.isEmpty() ? 0 : 3 + text.size() * LINE)
                + (c.hasSwitch() ? 22 : 0);
        int textY = !beside && vis ? y + PAD + visH + 8 : y + PAD;
        // Beside, the taller of visual and text plus padding sets the height, e.g. max(93,
        // 20)+14=107; otherwise text starts below the visual.
        int h = beside ? Math.max(visH, words) + 2 * PAD : (textY - y) + words + PAD;
        // Short text is centred against the visual: with visH 93 and words 20, it starts 36 pixels
        // lower.
        if (beside && words < visH) textY = y + PAD + (visH - words) / 2;
        return new Card(c, y, h, visX, visY, visW, visH, textX, textW, title, text, textY);
    }

    /**
     * Each provider is saved at most once, and only if one of its switches actually changed.
     */
    private void done() {
        for (WhatsNew.Unseen u : shown) {
            boolean mine = false;
            for (WhatsNew.Change c : u.changes()) {
                if (!c.hasSwitch()) continue;
                boolean want = chosen.getOrDefault(c, false);
                if (want != c.get().getAsBoolean()) {
                    c.set().accept(want);
                    mine = true;
                }
            }
            // A failing save is logged and the loop goes on, so other providers still save and the
            // screen still closes.
            if (mine) try {
                u.provider().save();
            } catch (Throwable t) {
                TelraRioCommon.LOGGER.warn("What's new of {} failed to save", u.provider().id(), t);
            }
        }
        // Without record the changes stay unseen and can be shown again.
        if (record) WhatsNew.markSeen(shown);
        Screens.open(parent);
    }

    // ---- painting and input ----
    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        // In a world the game shows through unless the house look is in use.
        if (!house && minecraft.level != null) extractTransparentBackground(ctx);
        else super.extractBackground(ctx, mouseX, mouseY, delta);
        House.refresh();

        WalkFrame.title(ctx, font, title, width);
        String lead = Text.trim(font, Component.translatable("telrario.onboarding.whatsnew.lead").getString(), width - 20);
        ctx.text(font, lead, (width - font.width(lead)) / 2, 25, 0xFF8A9199, true);

        KitFrame.panel(ctx, look, boxX, boxY, boxW, boxH);

        long t = Util.getMillis() - openedAt;
        boolean sh = KitFrame.shadow(look);
        int left = body.view.contentX();
        int top = body.top();
        body.view.clip(ctx);
        // i indexes cards in the order placeCards added them; the bound stops painting if fewer
        // cards exist than changes.
        int i = 0;
        int y = 0;
        boolean first = true;
        for (WhatsNew.Unseen u : shown) {
            if (headings()) {
                if (!first) y += MOD_GAP;
                String name = Text.trimBold(font, u.provider().name().getString(), contentW);
                ctx.text(font, Component.literal(name).withStyle(ChatFormatting.BOLD),
                        left, top + y + 2, KitFrame.strong(look), sh);
                y += HEAD_H;
            }
            first = false;
            for (int k = 0; k < u.changes().size() && i < cards.size(); k++, i++) {
                Card c = cards.get(i);
                int cy = top + c.y();
                // Off-screen cards are skipped, but y still advances so the next heading lands
                // after them.
                if (cy + c.h() < boxY || cy > boxY + boxH) { y = c.y() + c.h() + CARD_GAP; continue; }
                KitFrame.groupCard(ctx, look, left, cy, contentW, c.h());
                if (c.change().visual() != null) try {
                    c.change().visual().render(ctx, font, left + c.visX(), top + c.visY(), c.visW(), c.visH(), t);
                } catch (Throwable ignored) {
                    // a broken visual must not take the changelog with it
                }
                int ty = top + c.textY();
                for (FormattedCharSequence line : c.title()) {
                    ctx.text(font, line, left + c.textX(), ty, KitFrame.strong(look), sh);
                    ty += LINE;
                }
                // The 3-pixel gap matches the one card() counts in the text height.
                if (!c.text().isEmpty()) ty += 3;
                for (FormattedCharSequence line : c.text()) {
                    ctx.text(font, line, left + c.textX(), ty, KitFrame.dim(look), sh);
                    ty += LINE;
                }
                y = c.y() + c.h() + CARD_GAP;
            }
        }
        // Checkboxes render after the cards and inside the clip, so they sit on top and scroll
        // with them.
        body.render(ctx, mouseX, mouseY, delta);
        body.view.unclip(ctx);
        body.view.renderBar(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // A click taken by the view moves the content, so widget positions are applied again.
        if (body.view.mouseClicked(click.x(), click.y())) { body.apply(); return true; }
        if (body.blocked(click.x(), click.y())) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        if (body.view.mouseDragged(click.y())) { body.apply(); return true; }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // The view always gets the release, ending a scrollbar drag even when the release lands
        // elsewhere.
        body.view.mouseReleased();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        if (body.view.mouseScrolled(mouseX, mouseY, v)) { body.apply(); return true; }
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    /** "Later": leaves without applying the switches or marking anything seen. */
    @Override
    public void onClose() {
        Screens.open(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen instead of pausing.
        return false;
    }
}
