package com.telrario.common.onboarding;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The front door to the walkthroughs: a list of them, with a button next to
 * each. It opens on its own when more than one walkthrough is pending; opened
 * from the menu it is a list of every walkthrough.
 *
 * A walkthrough you have finished reads as done and can be watched again. A
 * pending one can be started or skipped, and Skip all marks every pending one
 * done at once.
 */
public class OnboardingChooserScreen extends GfxScreen {

    /**
     * With 20 px buttons, a 34 px row centres them 7 px from the top: (34 - 20) / 2.
     */
    private static final int ROW_H = 34;
    private static final int ROW_GAP = 4;
    private static final int START_W = 60;
    private static final int SKIP_W = 50;
    /**
     * The line height used both to measure the wrapped lead and to draw it.
     */
    private static final int LINE = 10;

    private final Screen parent;
    private final List<OnboardingProvider> shown;
    /** Opened by hand to browse, rather than offering first-join tours. */
    private final boolean byHand;

    private Look look;
    private boolean house;
    private int boxX, boxY, boxW, boxH;
    private int contentW;
    /** Where the rows start, below the lead text. */
    private int rowsY;
    private final WalkFrame.Body body = new WalkFrame.Body();

    /**
     * The pending list is taken once, here. The rows stay fixed after that, although done or
     * pending is read again on every draw.
     */
    public OnboardingChooserScreen(Screen parent) {
        this(parent, Onboarding.pending());
    }

    /** Offer a chosen list instead of every pending walkthrough. */
    public OnboardingChooserScreen(Screen parent, List<OnboardingProvider> shown) {
        this(parent, shown, false);
    }

    /** @param byHand browsing from the menu rather than offering first-join tours */
    public OnboardingChooserScreen(Screen parent, List<OnboardingProvider> shown, boolean byHand) {
        super(Component.translatable(byHand
                ? "telrario.onboarding.chooser.title.all"
                : "telrario.onboarding.chooser.title"));
        this.parent = parent;
        // Copied so the rows can't change while the screen is open.
        this.shown = List.copyOf(shown);
        this.byHand = byHand;
    }

    /** The screen this chooser closes to; null closes back to the game. */
    Screen parent() {
        return parent;
    }

    /**
     * Whether a finished walkthrough comes back here: always in browse mode,
     * otherwise only while something shown is still pending.
     */
    boolean returnTo() {
        return byHand || pendingShown() > 0;
    }

    private Component lead() {
        return Component.translatable(byHand
                ? "telrario.onboarding.chooser.lead.all"
                : "telrario.onboarding.chooser.lead");
    }

    @Override
    protected void init() {
        look = KitFrame.look();
        house = KitFrame.house(look);
        body.clear();
        int pad = KitFrame.inset(look) + 2;

        boxW = WalkFrame.width(width);
        boxX = (width - boxW) / 2;
        // Height is measured at the full inner width, then capped to the room the screen has.
        // Anything past the cap scrolls.
        boxH = Math.min(placeRows(boxW - 2 * pad) + 2 * pad, WalkFrame.room(height));
        boxY = WalkFrame.top(height, boxH);

        body.setBounds(boxX, boxY, boxW, boxH, pad, house);
        // Rows are placed at the width the view's layout returns, so widgets line up with what was
        // measured and drawn.
        contentW = body.view.layout(rowW -> placeRows(rowW, false));
        placeRows(contentW, true);
        // These use addWidget, not addRenderableWidget, so they are drawn by body.render inside
        // the clip rather than over the panel.
        body.forEach(this::addWidget);
        body.apply();

        int y = WalkFrame.navY(height);
        if (byHand) {
            // Nothing is owed from where you were; Done puts you back on it.
            Component done = Component.translatable("gui.done");
            int w = WalkFrame.buttonW(font, done, 100);
            addRenderableWidget(new KitButton(look, boxX + boxW - w, y, w, 20, done, this::onClose));
            return;
        }
        Component laterLabel = Component.translatable("telrario.onboarding.chooser.later");
        // Later closes without marking anything done.
        KitButton later = new KitButton(look, boxX, y, WalkFrame.buttonW(font, laterLabel, 90), 20, laterLabel, this::onClose);
        later.setTooltip(Tooltip.create(Component.translatable("telrario.onboarding.chooser.later.tip")));
        addRenderableWidget(later);

        Component skipAllLabel = Component.translatable("telrario.onboarding.chooser.skip_all");
        int skipW = WalkFrame.buttonW(font, skipAllLabel, 90);
        KitButton skipAll = new KitButton(look, boxX + boxW - skipW, y, skipW, 20, skipAllLabel, () -> {
            // Only still-pending ones are marked, so finished ones don't get a second markDone.
            for (OnboardingProvider p : shown) {
                if (p.pending()) p.markDone();
            }
            onClose();
        });
        skipAll.setTooltip(Tooltip.create(Component.translatable("telrario.onboarding.chooser.skip_all.tip")));
        addRenderableWidget(skipAll);
    }

    /** Measure the rows at a given width without placing widgets. */
    private int placeRows(int w) {
        return placeRows(w, false);
    }

    /** Lay the rows out at a given width, widgets too when asked; returns the content height. */
    private int placeRows(int w, boolean place) {
        // The rows start below the wrapped lead plus 8 px. For example, a lead of 3 lines puts
        // them at 3 * 10 + 8 = 38.
        int y = font.split(lead(), w).size() * LINE + 8;
        rowsY = y;

        for (OnboardingProvider p : shown) {
            if (place) {
                boolean done = !p.pending();
                int by = y + (ROW_H - 20) / 2;
                // Anchor the buttons' right edge so they read as a pair.
                int px = w - 7 - START_W;
                body.put(new KitButton(look, 0, 0, START_W, 20,
                        Component.translatable(done
                                ? "telrario.onboarding.chooser.again"
                                : "telrario.onboarding.chooser.start"),
                        () -> Screens.open(new OnboardingScreen(p, parent, this))), px, by);
                // Finished tours and browse mode get no skip button.
                if (!done && !byHand) {
                    KitButton skip = new KitButton(look, 0, 0, SKIP_W, 20,
                            Component.translatable("telrario.onboarding.chooser.skip"),
                            () -> {
                                p.markDone();
                                // Skipping the last pending one closes the chooser. Otherwise the
                                // rebuild turns this row into a done row with no Skip button.
                                if (pendingShown() == 0) onClose();
                                else rebuildWidgets();
                            });
                    skip.setTooltip(Tooltip.create(Component.translatable("telrario.onboarding.chooser.skip.tip")));
                    body.put(skip, px - 4 - SKIP_W, by);
                }
            }
            y += ROW_H + ROW_GAP;
        }
        // The trailing gap is dropped. Two rows take 2 * (34 + 4) - 4 = 72 px below rowsY.
        return y - ROW_GAP;
    }

    private int pendingShown() {
        int n = 0;
        for (OnboardingProvider p : shown) if (p.pending()) n++;
        return n;
    }

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float delta) {
        // Over a live world, the world shows through unless the house look is on.
        if (!house && minecraft.level != null) extractTransparentBackground(ctx);
        else super.extractBackground(ctx, mouseX, mouseY, delta);
        House.refresh();

        WalkFrame.title(ctx, font, title, width);
        KitFrame.panel(ctx, look, boxX, boxY, boxW, boxH);
        boolean sh = KitFrame.shadow(look);
        int x = body.view.contentX(), top = body.top(), w = contentW;

        // Lead text, then one card per walkthrough.
        body.view.clip(ctx);
        int y = top;
        for (FormattedCharSequence line : font.split(lead(), w)) {
            ctx.text(font, line, x, y, KitFrame.text(look), sh);
            y += LINE;
        }

        // rowsY was set by the last placeRows call in init, at this same contentW, so the cards
        // line up with the buttons.
        y = top + rowsY;
        for (OnboardingProvider p : shown) {
            boolean done = !p.pending();
            KitFrame.groupCard(ctx, look, x, y, w, ROW_H);

            int px = x + 8;
            if (done) {
                Icons.CHECK.draw(ctx, px, y + 9);
                px += 20;
            }
            // This must match the button layout in placeRows: 67 px for Start alone, 121 px with
            // Skip.
            int buttons = START_W + 7 + (done || byHand ? 0 : SKIP_W + 4);
            // Text runs from px to 8 px short of the buttons. With x = 0, w = 300, a done row and
            // no Skip: 300 - 67 - 8 - 28 = 197.
            int textW = x + w - buttons - 8 - px;
            String name = Text.trimBold(font, p.name().getString(), textW);
            ctx.text(font, Component.literal(name).withStyle(ChatFormatting.BOLD),
                    px, y + 7, done ? KitFrame.dim(look) : KitFrame.strong(look), sh);
            ctx.text(font, Text.trim(font, p.summary().getString(), textW),
                    px, y + 7 + LINE, KitFrame.dim(look), sh);
            y += ROW_H + ROW_GAP;
        }

        body.render(ctx, mouseX, mouseY, delta);
        body.view.unclip(ctx);
        body.view.renderBar(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // A click on the scroll bar is handled first, and apply() moves the widgets to the new
        // scroll offset.
        if (body.view.mouseClicked(click.x(), click.y())) {
            body.apply();
            return true;
        }
        // A click that body.blocked reports is consumed here and reaches no widget.
        if (body.blocked(click.x(), click.y())) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(Click click, double dx, double dy) {
        if (body.view.mouseDragged(click.y())) {
            body.apply();
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(Click click) {
        // This is always forwarded so a bar drag ends wherever the mouse is released.
        body.view.mouseReleased();
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
        if (body.view.mouseScrolled(mouseX, mouseY, v)) {
            body.apply();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, h, v);
    }

    @Override
    public void onClose() {
        // A null parent closes back to the game.
        Screens.open(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the chooser.
        return false;
    }
}
