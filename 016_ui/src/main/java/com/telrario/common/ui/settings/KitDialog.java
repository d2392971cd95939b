package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A small modal message with buttons, drawn in the active look: wrapped prose, an optional
 * content block between it and the buttons, and any number of buttons.
 */
public abstract class KitDialog extends GfxScreen {

    private static final int LINE = 10;

    private static final int TITLE_GAP = 6;

    // Replaced by the look's inset in init().
    private int PAD = 10;

    protected final Screen parent;

    protected Look look;
    protected boolean house;

    /** The dialog box's outline: subclasses need it to draw their own decoration onto. */
    protected int boxX;
    protected int boxY;
    protected int boxW;
    protected int boxH;

    /** The content block's top-left corner and width, as laid out by {@link #init}. */
    protected int contentX;
    protected int contentY;
    protected int contentW;

    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<KitButton> shownButtons = new ArrayList<>();

    protected KitDialog(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    // ----------------------------------------------------------------- the shape

    /** The width the box asks for before it is clamped to fit the screen. */
    protected int dialogWidth() {
        return 300;
    }

    /** The wrapped prose above the content block; empty means there is none. */
    protected List<Component> body() {
        return List.of();
    }

    /** The height the content block needs, given the width it has to work with. */
    protected int contentHeight(int width) {
        return 0;
    }

    /**
     * Places the content block's own widgets. {@code x}, {@code y} and {@code width} are the
     * block's rectangle, already inside the box's margins. Not called when {@link #contentHeight} is 0.
     */
    protected void layoutContent(int x, int y, int width) {
    }

    /** Draws the content block over the dialog's panel and text. */
    protected void drawContent(Gfx ctx, int x, int y, int width, int mouseX, int mouseY) {
        // Forwards to the deprecated form, so a subclass that overrides only that form still
        // draws.
        drawContent(ExtractorGfx.unwrap(ctx), x, y, width, mouseX, mouseY);
    }

    /** @deprecated subclasses override the {@link Gfx} form. */
    @Deprecated
    protected void drawContent(GuiGraphicsExtractor ctx, int x, int y, int width, int mouseX, int mouseY) {
    }

    // ------------------------------------------------------------------- buttons

    protected abstract List<KitButton> buttons();

    /** Buttons stack instead of sharing a row, even when the row would fit. */
    protected boolean stackButtons() {
        return false;
    }

    /** A button built at no size in particular: {@link #init} sizes it. */
    protected KitButton button(Component label, Runnable onPress) {
        // Height 20 matches the row and stacked layouts; width and position are set there.
        return new KitButton(look, 0, 0, 0, 20, label, onPress);
    }

    /** A text field in the dialog's look. */
    protected TextField field(int x, int y, int width, Component placeholder) {
        return new TextField(font, look, x, y, width, 18, placeholder, false);
    }

    /** Ink for the body text. */
    protected int cText() {
        return KitFrame.text(look);
    }

    /** Second-line ink; see {@link #cText}. */
    protected int cDim() {
        return KitFrame.dim(look);
    }

    /** Strong ink - the dialog's title. */
    protected int cStrong() {
        return KitFrame.strong(look);
    }

    /** Warning ink. */
    protected int cWarn() {
        return KitFrame.warn(look);
    }

    /** Value ink. */
    protected int cValue() {
        return KitFrame.value(look);
    }

    protected boolean shadow() {
        return KitFrame.shadow(look);
    }

    // -------------------------------------------------------------------- layout

    @Override
    protected void init() {
        look = KitFrame.look();
        house = KitFrame.house(look);
        PAD = KitFrame.inset(look);

        // Keeps a 10-px margin on each side. A 300-px screen asking for 360 gets 280.
        boxW = Math.min(dialogWidth(), width - 10 * 2);
        int innerW = boxW - 2 * PAD;

        lines.clear();
        for (Component paragraph : body()) {
            // A null entry marks the gap between two paragraphs.
            if (!lines.isEmpty()) {
                // No gap goes before the first paragraph.
                lines.add(null);
            }
            lines.addAll(font.split(paragraph, innerW));
        }
        int textH = 0;
        for (FormattedCharSequence line : lines) {
            // A gap is 10 * 2 / 5 = 4 px, matching the draw loop.
            textH += line == null ? LINE * 2 / 5 : LINE;
        }

        int contentH = contentHeight(innerW);
        List<KitButton> bs = buttons();
        // Stacks when told to or when the row is wider than the box's inside. An empty row
        // measures -4, so it never forces stacking.
        boolean stacked = stackButtons() || rowWidth(bs) > innerW;
        int buttonsH;
        if (bs.isEmpty()) {
            buttonsH = 0;
        } else {
            // Stacked buttons are 20 px tall with 4-px gaps, so three take 68.
            buttonsH = stacked ? bs.size() * 24 - 4 : 20;
        }

        // PAD 10, no prose, 72 px of content and no buttons give 10+10+6+72+10 = 108.
        boxH = PAD + LINE + TITLE_GAP + textH
                + (textH > 0 && contentH > 0 ? 8 : 0)
                + contentH + (buttonsH > 0 ? 12 + buttonsH : 0)
                + PAD;
        boxH = Math.min(boxH, height - 10 * 2);
        boxX = (width - boxW) / 2;
        // The top never rises above 10, even when the box is clamped.
        boxY = Math.max(10, (height - boxH) / 2);
        contentX = boxX + PAD;
        contentW = innerW;
        // Must repeat the terms that boxH added above the content, or the content drifts off its
        // reserved space.
        contentY = boxY + PAD + LINE + TITLE_GAP + textH + (textH > 0 && contentH > 0 ? 8 : 0);

        if (contentH > 0) {
            layoutContent(contentX, contentY, contentW);
        }

        shownButtons.clear();
        shownButtons.addAll(bs);
        int buttonsBottom = boxY + boxH - PAD;
        if (stacked) {
            // Stacked buttons take the full inner width.
            int by = buttonsBottom - buttonsH;
            for (KitButton button : bs) {
                button.setRectangle(innerW, 20, contentX, by);
                addRenderableWidget(button);
                by += 24;
            }
        } else {
            // Placed right to left, so the last button in the list sits at the right inner edge.
            int bx = contentX + innerW;
            for (int i = bs.size() - 1; i >= 0; i--) {
                KitButton button = bs.get(i);
                int buttonW = buttonWidth(button);
                bx -= buttonW;
                button.setRectangle(buttonW, 20, bx, buttonsBottom - 20);
                addRenderableWidget(button);
                bx -= 4;
            }
        }
    }

    /** One button's own clamp - shared by the row's layout and its measurement, which must agree. */
    private int buttonWidth(KitButton button) {
        // A 30-px label gets 70; an 80-px label gets 100.
        return Math.max(70, font.width(button.getMessage()) + 20);
    }

    private int rowWidth(List<KitButton> bs) {
        int w = 0;
        for (KitButton button : bs) {
            w += buttonWidth(button) + 4;
        }
        // Drops the trailing gap added after the last button.
        return w - 4;
    }

    @Override
    public void extractBackground(Gfx ctx, int mouseX, int mouseY, float partialTick) {
        // With no level this is a title-screen dialog, so the normal background is drawn.
        if (minecraft.level != null) {
            // In a world, draw the transparent background over it.
            extractTransparentBackground(ctx);
        } else {
            super.extractBackground(ctx, mouseX, mouseY, partialTick);
        }
        House.refresh();
        KitFrame.panel(ctx, look, boxX, boxY, boxW, boxH);

        int y = boxY + PAD;
        // Bold: this is the dialog's title, not a line of prose.
        ctx.text(font, title.copy().withStyle(ChatFormatting.BOLD), contentX, y, cStrong(), shadow());
        y += LINE + TITLE_GAP;
        for (FormattedCharSequence line : lines) {
            if (line == null) {
                // Same 4-px paragraph gap that init measured.
                y += LINE * 2 / 5;
                continue;
            }
            ctx.text(font, line, contentX, y, cText(), shadow());
            y += LINE;
        }
        drawContent(ctx, contentX, contentY, contentW, mouseX, mouseY);
    }

    /** Escape returns to the parent screen. */
    @Override
    public void onClose() {
        Screens.open(parent);
    }

    /** The dialog does not pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
