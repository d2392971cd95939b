/*
 * A scrollable list of rows, each with an item icon, a name and a remove cross; clicking a cross
 * passes that row's entry index to the removal callback. Entries come from a supplier on every
 * draw, click and scroll, so the list follows the caller's data, and the scroll offset is clamped
 * again each frame in case entries were removed. Rows are ROW_H tall and the visible row count
 * comes from the widget height. An 8-pixel strip on the right is kept for the scroller only when
 * entries outnumber visible rows.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.Text;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class SlotList extends GfxWidget {
    public static final int ROW_H = 20;

    public record Entry(ItemStack icon, Component name) {}

    private final Supplier<List<Entry>> entries;
    private final IntConsumer onRemove;
    /**
     * Set by onPanel. It switches the text colours and shadows to ones suited to a panel
     * background.
     */
    private boolean panel;
    /**
     * Index of the first visible entry. Every write clamps it to 0..maxScroll.
     */
    private int scroll;

    public SlotList(int x, int y, int w, int h, Component name,
                    Supplier<List<Entry>> entries, IntConsumer onRemove) {
        super(x, y, w, h, name);
        this.entries = entries;
        this.onRemove = onRemove;
    }

    public SlotList onPanel() {
        panel = true;
        return this;
    }

    private int rows() {
        // There is always at least one row, even when the height is below ROW_H; for example, a
        // height of 50 gives 2 rows.
        return Math.max(1, height / ROW_H);
    }

    private int maxScroll() {
        return Math.max(0, entries.get().size() - rows());
    }

    private int innerW() {
        return width - (maxScroll() > 0 ? 8 : 0);
    }

    /**
     * Maps a y coordinate to an entry index, or -1 when it falls outside the visible rows or past
     * the last entry; for example, y = getY()+45 with scroll 3 is row 2, which is entry 5.
     */
    private int rowAt(double my) {
        int r = (int) ((my - getY()) / (double) ROW_H);
        int i = scroll + r;
        return (r >= 0 && r < rows() && i < entries.get().size()) ? i : -1;
    }

    private boolean overCross(double mx, double my, int i) {
        int rowTop = getY() + (i - scroll) * ROW_H;
        // Uses the same 14×14 box, inset 2 from the inner right edge and the row top, that the
        // render pass draws the cross in.
        return Draw.over(mx, my, getX() + innerW() - 14 - 2, rowTop + 2, 14, 14);
    }

    @Override
    protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        List<Entry> list = entries.get();
        // The clamp is needed here because the supplier may now return fewer entries than when the
        // offset was last set.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        int hover = isHovered() ? rowAt(mouseY) : -1;
        int textColour = panel ? Vanilla.textOnPanel() : 0xFFFFFFFF;
        if (list.isEmpty()) {
            ctx.text(font, Component.translatable("telrario_common.kit.list.empty"),
                    getX() + 2, getY() + 5, panel ? textColour : 0xFFA0A0A0,
                    !panel || Text.shadow(textColour));
        }
        for (int r = 0; r < rows(); r++) {
            int i = scroll + r;
            if (i >= list.size()) break;
            Entry entry = list.get(i);
            int rowTop = getY() + r * ROW_H;
            Vanilla.slot(ctx, getX(), rowTop);
            if (!entry.icon().isEmpty()) ctx.fakeItem(entry.icon(), getX() + 1, rowTop + 1);
            if (i == hover) Vanilla.slotHighlight(ctx, getX(), rowTop);
            // Leaves room for the 18-pixel slot, its padding and the 14-pixel cross, so names are
            // trimmed before they reach the cross.
            int textW = innerW() - 18 - 6 - 14 - 4;
            ctx.text(font, Text.trim(font, entry.name().getString(), textW),
                    getX() + 18 + 4, rowTop + 5 + 1, textColour, !panel);
            Vanilla.cross(ctx, getX() + innerW() - 14 - 2, rowTop + 2,
                    i == hover && overCross(mouseX, mouseY, i));
        }
        Vanilla.scroller(ctx, getX() + width - 6, getY(), rows() * ROW_H, scroll, maxScroll(), rows());
    }

    @Override
    public void onClick(Click click, boolean doubled) {
        int i = rowAt(click.y());
        // A click anywhere on a row other than its cross does nothing.
        if (i >= 0 && overCross(click.x(), click.y(), i)) onRemove.accept(i);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Returns false when the pointer is not over the list or there is nothing to scroll, so
        // the event goes on to other handlers.
        if (!isMouseOver(mouseX, mouseY) || maxScroll() == 0) return false;
        // Moves one row per wheel event whatever its magnitude; a positive vertical amount
        // (scrolling up) lowers the offset.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(vertical)));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
