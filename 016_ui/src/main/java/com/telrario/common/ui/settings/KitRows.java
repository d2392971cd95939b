package com.telrario.common.ui.settings;

import com.telrario.common.ui.Boxes;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.ExtractorInput;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Scrollbar;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A vertical stack of rows in the Kit language, scrolled as a whole inside a clipped box (mouse
 * wheel plus a draggable bar on overflow). Rows are grouped under captions and each group draws
 * as one card with hairlines between its rows. Controls are real widgets placed in the row's
 * right slot; captions, labels, prose and painted rows are decorations drawn by {@link #render}.
 *
 * Build rows top-down, then call {@link #end()} once the stack is full.
 */
public final class KitRows {

    public static final int ROW_H = 24;
    public static final int CAPTION_H = 20;

    private final Look look;
    private final Font font;

    private final Consumer<AbstractWidget> register;

    private final List<Decor> decor = new ArrayList<>();

    private final List<Placed> widgets = new ArrayList<>();

    private final ScrollView view = new ScrollView();
    private int x, y, w, h, cursor;
    /** Top of the group card being built (below its caption); -1 while no group is open. */
    private int groupTop = -1;
    /** Top of the group's last row, for the hairline between rows; -1 until the group's first row. */
    private int lastRow = -1;
    /** Whether the content width already leaves room for the scroll bar. */
    private boolean scrollRoom;
    /** Run when content outgrows the box and the bar needs room the rows were not given. */
    private Runnable reflow;

    private enum Kind { CAPTION, LABEL, CARD, RULE, NOTE, TEXT, CUSTOM, VALUE, DETAIL }

    private record Decor(Kind kind, int x, int y, int w, int h, Component text, Painter painter,
                         int color) {
        Decor(Kind kind, int x, int y, int w, int h, Component text, Painter painter) {
            this(kind, x, y, w, h, text, painter, 0);
        }
    }

    /** Paints a full-width row; everything is absolute and already scroll-shifted. */
    @FunctionalInterface
    public interface Painter {
        void draw(Gfx ctx, int x, int y, int w, int h, int mouseX, int mouseY);

        /** The extractor-bound form; draws the same row. */
        @Deprecated
        default void draw(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
            // Wraps the extractor and forwards to the Gfx form, so a painter implements only that
            // one.
            draw(ExtractorGfx.of(ctx), x, y, w, h, mouseX, mouseY);
        }
    }

    /** A control with its content-space y, so the scroll offset is applied fresh every time by
     *  subtracting, never accumulated. */
    private record Placed(AbstractWidget w, int y) {}

    /** Content widths below this stack the label above a full-width control. */
    private static final int STACK_BELOW = 300;

    public KitRows(Look look, Font font, Consumer<AbstractWidget> register) {
        this.look = look;
        this.font = font;
        this.register = register;
    }

    /** Sets the container box and resets the cursor; {@code padX} is the horizontal inset of the
     *  scroll view. The content width depends on whether room for the bar is reserved. */
    public void bounds(int x, int y, int w, int h, int padX) {
        view.setBounds(x, y, w, h, padX, 0);
        this.x = view.contentX();
        this.y = y;
        // The width read here depends on scrollRoom, so scrollRoom(...) must be set before
        // bounds(...) for the reserved room to take effect.
        this.w = view.contentWidth(scrollRoom);
        this.h = h;
        cursor = y + 2;
    }

    public void bounds(int x, int y, int w, int h) {
        bounds(x, y, w, h, Scrollbar.minecraftLook() ? 12 : 10);
    }

    /** Sets whether the width is handed out with room for the scroll bar. */
    public KitRows scrollRoom(boolean on) {
        scrollRoom = on;
        return this;
    }

    public boolean scrollRoom() {
        return scrollRoom;
    }

    /** Runs when the content outgrows its box and grows a bar its rows did not budget for. */
    public KitRows onReflow(Runnable reflow) {
        this.reflow = reflow;
        return this;
    }

    public boolean stacked() {
        return w < STACK_BELOW;
    }

    public int controlW() {
        // Stacked controls span the row minus 6 on each side. Otherwise they take 45% of the
        // width, clamped to 110..300: a width of 400 gives 180, and a width of 800 gives 300.
        return stacked() ? w - 12 : Math.max(110, Math.min(300, w * 45 / 100));
    }

    public int controlX() {
        return x + w - 6 - controlW();
    }

    /** The container's content width; the measure prose and painters wrap to. */
    public int width() {
        return w;
    }

    /** Opens a group under a section caption. Everything added after it draws as one grouped
     *  card until the next caption. */
    public void caption(Component name) {
        closeGroup();
        // The cursor starts at y + 2, so the first caption gets no leading gap and later captions
        // get 6.
        if (cursor > y + 2) {
            cursor += 6;
        }
        decor.add(new Decor(Kind.CAPTION, x + 2, cursor, w - 4, CAPTION_H, name, null));
        cursor += CAPTION_H;
        groupTop = cursor;
        lastRow = -1;
    }

    /** A labelled row with the control in the right slot; when stacked, the label sits above a
     *  full-width control. */
    public <T extends AbstractWidget> T row(Component name, T control) {
        int top = beginRow();
        if (stacked()) {
            decor.add(new Decor(Kind.LABEL, x + 6, top + 6, w - 12, 8, name, null));
            control.setWidth(controlW());
            place(control, controlX(), top + 19);
            // A stacked row is 19 for the label, plus the control, plus 8 below. A 20-high button
            // makes a 47-high row.
            cursor += 19 + control.getHeight() + 8;
            return control;
        }
        decor.add(new Decor(Kind.LABEL, x + 6, top + 8, controlX() - x - 12, 8, name, null));
        // The control is centred in the 24-high row, so a 20-high button sits at top + 2.
        place(control, controlX(), top + (ROW_H - control.getHeight()) / 2);
        cursor += ROW_H;
        return control;
    }

    /** A labelled row of side by side controls, each an equal slot of the right column. */
    public void row(Component name, List<? extends AbstractWidget> controls) {
        int top = beginRow();
        boolean stacked = stacked();
        if (stacked) {
            decor.add(new Decor(Kind.LABEL, x + 6, top + 6, w - 12, 8, name, null));
        } else {
            decor.add(new Decor(Kind.LABEL, x + 6, top + 8, controlX() - x - 12, 8, name, null));
        }
        int tallest = 0;
        int n = controls.size();
        int gap = 4;
        // The last control takes whatever the integer division drops. With a control width of 201,
        // three controls and a gap of 4, the first two get 64 and the last gets 201 - 2 * 68 = 65.
        // An empty list divides by zero.
        int cw = (controlW() - (n - 1) * gap) / n;
        for (int i = 0; i < n; i++) {
            AbstractWidget c = controls.get(i);
            c.setWidth(i == n - 1 ? controlW() - (n - 1) * (cw + gap) : cw);
            tallest = Math.max(tallest, c.getHeight());
            place(c, controlX() + i * (cw + gap),
                    stacked ? top + 19 : top + (ROW_H - c.getHeight()) / 2);
        }
        cursor += stacked ? 19 + tallest + 8 : ROW_H;
    }

    /** A full width row of controls with no label, each an equal slot across the container. */
    public void wide(List<? extends AbstractWidget> controls, int rowH) {
        int top = beginRow();
        int n = controls.size();
        int gap = 4;
        int inner = w - 12;
        // Same split as the labelled form, but across the full inner width. The list must not be
        // empty.
        int cw = (inner - (n - 1) * gap) / n;
        for (int i = 0; i < n; i++) {
            AbstractWidget c = controls.get(i);
            c.setWidth(i == n - 1 ? inner - (n - 1) * (cw + gap) : cw);
            place(c, x + 6 + i * (cw + gap), top + (rowH - c.getHeight()) / 2);
        }
        cursor += rowH;
    }

    /** A full-width painted row; the painter gets absolute, scroll-shifted bounds and the mouse. */
    public void custom(int rowH, Painter painter) {
        int top = beginRow();
        decor.add(new Decor(Kind.CUSTOM, x + 6, top, w - 12, rowH, null, painter));
        cursor += rowH;
    }

    /** A read only row: label, an optional bold value in an accent color, and optional dim
     *  detail wrapped beneath it. */
    public void info(Component name, Component value, int color, Component detail) {
        int top = beginRow();
        // The value is measured bold because it renders bold, and the label is shortened by that
        // width plus an 8 gap.
        int valueW = value == null ? 0 : font.width(value.copy().withStyle(ChatFormatting.BOLD));
        decor.add(new Decor(Kind.LABEL, x + 6, top + 8, w - 12 - valueW - 8, 8, name, null));
        if (value != null) {
            decor.add(new Decor(Kind.VALUE, x + w - 6 - valueW, top + 8, valueW, 8, value, null,
                    color));
        }
        int h = ROW_H;
        if (detail != null) {
            int lh = Text.wrap(font, detail.getString(), w - 12).size() * 10;
            decor.add(new Decor(Kind.DETAIL, x + 6, top + 20, w - 12, lh, detail, null));
            // With detail, the row grows to 20 + 10 per wrapped line + 6, so two lines give 46.
            h = 20 + lh + 6;
        }
        cursor += h;
    }

    /** Tinted advisory prose, a full content row of its own. */
    public void note(Component text) {
        textRow(Kind.NOTE, text);
    }

    /** Plain wrapped prose. */
    public void text(Component text) {
        textRow(Kind.TEXT, text);
    }

    private void textRow(Kind kind, Component text) {
        int top = beginRow();
        int lh = Text.wrap(font, text.getString(), w - 12).size() * 10;
        decor.add(new Decor(kind, x + 6, top + 4, w - 12, lh, text, null));
        // Prose starts 4 below the row top and leaves 8 of padding in total, so three lines take
        // 38.
        cursor += lh + 8;
    }

    /** Closes the open group and sizes the scroll surface to everything added. If the content
     *  overflows and the bar takes width the rows were not given, the room is reserved and the
     *  reflow callback is asked to rebuild. */
    public void end() {
        closeGroup();
        view.setContentHeight(cursor - y);
        // This fires only while scrollRoom is false and is the only place that sets it true, so a
        // rebuilt stack that already reserves the room cannot ask again. It also fires only when
        // the bar actually changes the content width.
        if (view.scrolls() && view.contentWidth(true) != view.contentWidth(false)
                && !scrollRoom) {
            scrollRoom = true;
            if (reflow != null) {
                // The callback runs inside end(), before apply(). The widgets placed now keep the
                // narrower-than-needed layout until the owner rebuilds.
                reflow.run();
            }
        }
        apply();
    }

    /** Forgets the built stack at the current box. */
    public void clear() {
        // The box, scrollRoom and reflow callback are kept; only the built rows are forgotten.
        decor.clear();
        widgets.clear();
        groupTop = -1;
        lastRow = -1;
        cursor = y + 2;
    }

    /** The placed controls, in add order. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (Placed p : widgets) {
            out.add(p.w());
        }
        return out;
    }

    /** Opens or extends the group card, drawing the hairline before every row but a group's first. */
    private int beginRow() {
        // A row added before any caption opens a group at the cursor, so it still draws on a card.
        if (groupTop < 0) {
            groupTop = cursor;
            lastRow = -1;
        }
        if (lastRow >= 0) {
            // Every row but a group's first gets a hairline one pixel above its top, on the
            // previous row's last pixel.
            decor.add(new Decor(Kind.RULE, x + 6, cursor - 1, w - 12, 1, null, null));
        }
        lastRow = cursor;
        return cursor;
    }

    /** Draws the open group as one grouped card, rows split by their hairlines, and closes it. */
    private void closeGroup() {
        if (groupTop < 0) {
            return;
        }
        // A caption with no rows after it gets no card, but the cursor still advances by 2.
        if (cursor > groupTop) {
            // The card is inserted at index 0 so it draws before, and so under, every caption,
            // label and hairline of its group. It spans from 2 above groupTop to 1 below the
            // cursor: with groupTop 50 and cursor 98 the card has y 48 and height 51.
            decor.add(0, new Decor(Kind.CARD, x, groupTop - 2, w, cursor - groupTop + 3, null, null));
        }
        groupTop = -1;
        cursor += 2;
    }

    private void place(AbstractWidget wd, int wx, int wy) {
        wd.setX(wx);
        wd.setY(wy);
        // The screen is handed the widget at its unscrolled y. Scroll offset and visibility apply
        // only on the next apply(), which end() runs.
        widgets.add(new Placed(wd, wy));
        register.accept(wd);
    }

    /** Scrolls to the very bottom when the content overflows; returns whether it moved. */
    public boolean scrollToEnd() {
        // scrollTo reports whether the offset changed; controls are only re-placed when it did.
        if (view.scrolls() && view.scrollTo(view.maxOffset())) {
            apply();
            return true;
        }
        return false;
    }

    /** Moves every control to content minus offset and shows only those inside the view. */
    private void apply() {
        for (Placed p : widgets) {
            // Placed.y stays in content space, so each pass sets the screen y from scratch and
            // repeated scrolls never drift.
            p.w().setY(p.y() - view.offset());
            int top = Boxes.top(p.w());
            // A control stays visible while any part of it overlaps the box [y, y + h).
            VanillaCalls.setVisible(p.w(), top + Boxes.height(p.w()) > y && top < y + h);
        }
    }

    /** Draws the visible decorations and controls inside a clip, then the bar over it. */
    public void render(Gfx ctx, int mouseX, int mouseY, float delta) {
        boolean house = KitFrame.house(look);
        view.clip(ctx);
        for (Decor d : decor) {
            int dy = d.y() - view.offset();
            // Decorations wholly above or below the box are skipped. Anything straddling an edge
            // is cut by the clip.
            if (dy + d.h() < y || dy > y + h) {
                continue;
            }
            switch (d.kind()) {
                case CAPTION -> KitFrame.caption(ctx, font, look, d.text(), d.x(), dy + 7, d.w());
                case LABEL -> ctx.text(font, Text.trim(font, d.text().getString(), d.w()),
                        d.x(), dy, Ink.text(house), Ink.shadow(house));
                case CARD -> KitFrame.groupCard(ctx, look, d.x(), dy, d.w(), d.h());
                case RULE -> KitFrame.rule(ctx, look, d.x(), dy, d.w());
                case NOTE, TEXT -> {
                    int ly = dy;
                    int color = d.kind() == Kind.NOTE ? Ink.warn(house) : Ink.body(house);
                    for (String line : Text.wrap(font, d.text().getString(), d.w())) {
                        ctx.text(font, line, d.x(), ly, color, Ink.shadow(house));
                        ly += 10;
                    }
                }
                case CUSTOM -> d.painter().draw(ExtractorGfx.unwrap(ctx),
                        d.x(), dy, d.w(), d.h(), mouseX, mouseY);
                case VALUE -> ctx.text(font, d.text().copy().withStyle(ChatFormatting.BOLD),
                        d.x(), dy, d.color() != 0 ? d.color() : Ink.value(house), Ink.shadow(house));
                case DETAIL -> {
                    int ly = dy;
                    for (String line : Text.wrap(font, d.text().getString(), d.w())) {
                        ctx.text(font, line, d.x(), ly, Ink.dim(house), Ink.shadow(house));
                        ly += 10;
                    }
                }
            }
        }
        // Widgets only see the mouse inside the container, so a control scrolled out of view
        // shows no hover.
        boolean inside = mouseY >= y && mouseY < y + h;
        for (Placed p : widgets) {
            if (VanillaCalls.visible(p.w())) {
                VanillaCalls.render(p.w(), ctx, inside ? mouseX : -1, inside ? mouseY : -1, delta);
            }
        }
        view.unclip(ctx);
        // The bar is drawn after unclip so it is not cut by the content clip.
        view.renderBar(ctx, mouseX, mouseY);
    }

    /** Wheel scrolls the container when its content overflows; otherwise the caller may. */
    public boolean scroll(double mouseX, double mouseY, double vertical) {
        if (view.scrolls() && view.mouseScrolled(mouseX, mouseY, vertical)) {
            apply();
            return true;
        }
        return false;
    }

    /** Whether the point is over the container but not over its scroll bar. */
    public boolean contains(double mouseX, double mouseY) {
        // The bar is excluded so a press on it is not treated as a press on the content.
        return view.inside(mouseX, mouseY) && !view.onBar(mouseX, mouseY);
    }

    public boolean mouseClicked(Click click) {
        if (!view.mouseClicked(click.x(), click.y())) {
            return false;
        }
        apply();
        return true;
    }

    public boolean mouseDragged(Click event) {
        if (!view.mouseDragged(event.y())) {
            return false;
        }
        apply();
        return true;
    }

    public boolean mouseReleased() {
        return view.mouseReleased();
    }

    /** The extractor-bound forms of the same calls. */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        render(ExtractorGfx.of(ctx), mouseX, mouseY, delta);
    }

    @Deprecated
    public boolean mouseClicked(MouseButtonEvent click) {
        return mouseClicked(ExtractorInput.of(click));
    }

    @Deprecated
    public boolean mouseDragged(MouseButtonEvent event) {
        return mouseDragged(ExtractorInput.of(event));
    }
}
