package com.telrario.common.ui.settings;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/// Captioned selection groups: a caption, a row of buttons to pick one of,
/// or a column of independent checkboxes. Each call takes the current y and
/// returns the y for the next item, building the kit's `KitButton`/`KitCheckbox`
/// and handing them to `add`. Captions paint in `render`.
public final class CaptionGroups {

    /// Caption strip height.
    public static final int CAPTION_H = 13;
    /// Checkbox row height.
    public static final int SEGMENT_H = 16;
    /// Gap between wrapped choice rows.
    public static final int TIGHT_GAP = 2;
    /// Gap between checkbox rows.
    public static final int CHECK_GAP = 4;

    /// One checkbox: its label, optional tooltip, live read, and write.
    public record Check(Component label, Component tooltip,
                        BooleanSupplier get, Consumer<Boolean> set) {}

    private final Look look;
    private final Font font;
    private final Consumer<AbstractWidget> add;
    private record Caption(Component text, int x, int y, int w) {}
    private final List<Caption> captions = new ArrayList<>();

    public CaptionGroups(Look look, Font font, Consumer<AbstractWidget> add) {
        this.look = look; this.font = font; this.add = add;
    }

    /// Queue a caption above the next row. Returns the y for the row it describes.
    public int caption(Component text, int x, int y, int w) {
        // The caption is drawn 2 px into its 13 px strip, and the row it describes starts right
        // below the strip.
        captions.add(new Caption(text, x, y + 2, w));
        return y + CAPTION_H;
    }

    /// One exclusive-choice row with no icons. Returns the y for the next item.
    public int choice(Component caption, int x, int y, int w, int h, int perLine,
                      List<Component> labels, List<Component> tooltips,
                      IntSupplier chosen, IntConsumer pick) {
        return choice(caption, x, y, w, h, perLine, labels, tooltips,
                null, 0, chosen, pick);
    }

    /// One exclusive-choice row that wraps onto further lines when the width
    /// can't hold every label. Each button leads with its entry of `icons`
    /// when given. Returns the y for the next item.
    public int choice(Component caption, int x, int y, int w, int h, int perLine,
                      List<Component> labels, List<Component> tooltips,
                      List<String> icons, int iconTint,
                      IntSupplier chosen, IntConsumer pick) {
        if (caption != null) y = caption(caption, x, y, w);
        int n = labels.size();
        int gap = TIGHT_GAP;
        // A perLine of zero or less puts every label on one line. The cap at n keeps a short list
        // from reserving empty columns.
        int perRow = perLine > 0 ? Math.min(perLine, n) : n;
        // This is the room each label loses to its icon: the icon (at most 16 px and at most h -
        // 2) plus 4 px. With h = 20 that is 20 px.
        int iconSize = icons == null ? 0
                : Math.min(16, h - 2) + 4;
        while (perRow > 1 && !fits(labels, (w - gap * (perRow - 1)) / perRow - iconSize)) perRow--;
        for (int i = 0; i < n; i++) {
            int row = i / perRow;
            int col = i % perRow;
            // A last row with fewer buttons spreads them over the full width instead of keeping
            // the upper rows' column width.
            int rowCount = Math.min(perRow, n - row * perRow);
            // For example, w = 101 with three buttons gives bw = 32, and the last button takes 101
            // - 2 * 34 = 33.
            int bw = (w - gap * (rowCount - 1)) / rowCount;
            int idx = i;
            // the last button in a row takes the rounding remainder
            int segW = col == rowCount - 1 ? w - (rowCount - 1) * (bw + gap) : bw;
            KitButton b = new KitButton(look,
                            x + col * (bw + gap), y + row * (h + gap), segW, h, labels.get(i),
                            () -> pick.accept(idx))
                    .chosen(() -> chosen.getAsInt() == idx);
            if (tooltips != null && tooltips.get(i) != null) b.setTooltip(Tooltip.create(tooltips.get(i)));
            if (icons != null) {
                String icon = icons.get(i);
                b.pickedIcon(() -> icon, iconTint).leftAligned();
            }
            add.accept(b);
        }
        // The row count rounds up, and gaps fall only between rows. Five labels at two per row
        // give 3 rows, so the height is 3 * h + 2 * 2 px.
        int rows = (n + perRow - 1) / perRow;
        return y + rows * h + (rows - 1) * gap;
    }

    /// Scrolling exclusive choice: one button per label, all built at the same
    /// spot and laid out by `ScrollingChoice`, which shows `rows` at a time.
    public ScrollingChoice scrollingChoice(Component caption, int x, int y, int w, int h, int rows,
                                           List<Component> labels, List<Component> tooltips,
                                           List<String> icons, int iconTint,
                                           IntSupplier chosen, IntConsumer pick) {
        if (caption != null) y = caption(caption, x, y, w);
        List<KitButton> buttons = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            int idx = i;
            // Every button starts at the same x and y, and ScrollingChoice is handed the list to
            // place them.
            KitButton b = new KitButton(look, x, y, w, h, labels.get(i),
                            () -> pick.accept(idx))
                    .chosen(() -> chosen.getAsInt() == idx);
            if (tooltips != null && tooltips.get(i) != null) b.setTooltip(Tooltip.create(tooltips.get(i)));
            if (icons != null) {
                String icon = icons.get(i);
                b.pickedIcon(() -> icon, iconTint).leftAligned();
            }
            buttons.add(b);
            add.accept(b);
        }
        // The y is not advanced here; the caller gets the ScrollingChoice instead of a next y.
        return new ScrollingChoice(buttons, x, y, w, h, TIGHT_GAP, rows, chosen.getAsInt());
    }

    /// Captioned column of independent checkboxes, each with its optional
    /// tooltip. Returns the y for the next item.
    public int checks(Component caption, int x, int y, int w, List<Check> checks) {
        if (caption != null) y = caption(caption, x, y, w);
        for (int i = 0; i < checks.size(); i++) {
            Check c = checks.get(i);
            // Gaps fall only between boxes, so the returned y sits right under the last box. An
            // empty list returns the y just under the caption, or the given y when there is no
            // caption.
            if (i > 0) y += CHECK_GAP;
            KitCheckbox box = new KitCheckbox(x, y, w, c.label(), c.get(), c.set());
            if (c.tooltip() != null) box.setTooltip(Tooltip.create(c.tooltip()));
            add.accept(box);
            y += SEGMENT_H;
        }
        return y;
    }

    /// Paint the captions (widgets paint themselves).
    public void render(Gfx ctx) {
        for (Caption c : captions) {
            KitFrame.caption(ctx, font, look, c.text(), c.x(), c.y(), c.w());
        }
    }

    /// Whether every label, with its padding, fits a segment `segW` wide.
    private boolean fits(List<Component> labels, int segW) {
        // Each label gets 8 px of padding. Every label must fit, not just those in one row.
        for (Component c : labels) if (font.width(c) + 8 > segW) return false;
        return true;
    }

    /**
     * This is the older drawing entry point; it forwards through the ExtractorGfx wrapper.
     */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx) { this.render(ExtractorGfx.of(ctx)); }
}
