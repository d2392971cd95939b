/*
 * A strip of selectable tabs in one of four styles. The selected index is read from a supplier and
 * choices go out through a callback; none is stored here. The constructor shifts the widget box so
 * SIDE tabs reach out left of the given x and TOP or INVENTORY tabs reach above the given y, and
 * edge() recovers that original coordinate for painting. For the non-TEXT styles the work is
 * split: extractBehind paints the unselected tabs and the normal render pass paints only the
 * selected one. An optional search tab takes index tabs.size(), and only TOP and INVENTORY styles
 * accept it.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxWidget;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Tabs extends GfxWidget {

    /**
     * TEXT is a centred row of text tabs, SIDE a column of icon tabs 27 apart, TOP a row of icon
     * tabs 27 apart, and INVENTORY a row of tabs sized to their names.
     */
    public enum Style { TEXT, SIDE, TOP, INVENTORY }

    /**
     * changed decides whether the tab shows the changed marker.
     */
    public record Tab(Component name, ItemStack icon, BooleanSupplier changed) {
        public Tab(Component name) {
            this(name, ItemStack.EMPTY, () -> false);
        }
    }

    private final Style style;
    private final List<Tab> tabs;
    private final IntSupplier chosen;
    private final IntConsumer onChoose;

    /**
     * Zero means there is no search tab. Otherwise it is the panel width, and the search tab sits
     * 26 pixels in from that width's right end.
     */
    private int searchPanelW;
    private Component searchName = Component.empty();

    public Tabs(Style style, int x, int y, int w, List<Tab> tabs,
                IntSupplier chosen, IntConsumer onChoose) {
        super(boxX(style, x), boxY(style, y), boxW(style, w, tabs), boxH(style, tabs.size()),
                Component.empty());
        this.style = style;
        // The list is copied, so later changes to the caller's list do not alter layout or
        // indices.
        this.tabs = new ArrayList<>(tabs);
        this.chosen = chosen;
        this.onChoose = onChoose;
    }

    public Tabs searchTab(int panelW, Component name) {
        if (style != Style.TOP && style != Style.INVENTORY) {
            throw new IllegalStateException("search tab on " + style);
        }
        searchPanelW = panelW;
        searchName = name;
        // The box is widened so the search tab, placed at panelW − 26, falls inside the hit area.
        width = Math.max(width, panelW);
        return this;
    }

    /// Index passed to chosen/onChoose for the search tab.
    public int searchIndex() {
        return tabs.size();
    }

    private boolean hasSearch() {
        return searchPanelW > 0;
    }

    private int searchX() {
        return getX() + searchPanelW - 26;
    }

    private int count() {
        return tabs.size() + (hasSearch() ? 1 : 0);
    }

    private int edge() {
        // Returns the coordinate where tabs meet the panel, that is the x (SIDE) or y (TOP,
        // INVENTORY) passed to the constructor, undoing the shift from boxX and boxY.
        return style == Style.SIDE ? getX() + 35 - 3 : getY() + 32 - 4;
    }

    /// SIDE tabs stick out, so the widget box moves negative by the same amount
    private static int boxX(Style s, int x) {
        return s == Style.SIDE ? x - 35 + 3 : x;
    }

    private static int boxY(Style s, int y) {
        return (s == Style.TOP || s == Style.INVENTORY) ? y - 32 + 4 : y;
    }

    private static int boxW(Style s, int w, List<Tab> tabs) {
        return switch (s) {
            case TEXT -> w;
            case SIDE -> 32;
            // Icon tabs are 26 wide with a 1-pixel gap; for example, 3 tabs give 80.
            case TOP -> tabs.size() * 27 - 1;
            case INVENTORY -> {
                int sum = 0;
                // Adds each name tab's width plus a gap, then drops the trailing gap.
                for (Tab t : tabs) sum += nameTabW(t) + 1;
                yield sum - 1;
            }
        };
    }

    private static int nameTabW(Tab t) {
        // The width is the text width plus 7 pixels of padding on each side, but never below 26.
        return Math.max(26, Minecraft.getInstance().font.width(t.name()) + 14);
    }

    private int nameTabX(int i) {
        int left = getX();
        for (int j = 0; j < i; j++) left += nameTabW(tabs.get(j)) + 1;
        return left;
    }

    private static int boxH(Style s, int n) {
        return switch (s) {
            case TEXT -> 24;
            case SIDE -> n * 27;
            case TOP, INVENTORY -> 28;
        };
    }

    private int textTabW() {
        // For example, a width of 300 with 4 tabs gives 75, while 2 tabs are capped at 130 each.
        return Math.min(130, width / Math.max(1, tabs.size()));
    }

    private int textRowX() {
        // Centres the row by splitting the unused width evenly on both sides.
        return getX() + (width - textTabW() * tabs.size()) / 2;
    }

    private int tabAt(double mx, double my) {
        if (!isMouseOver(mx, my)) return -1;
        // The search tab is tested first because it lies inside the same box as the other tabs.
        if (hasSearch() && mx >= searchX() && mx < searchX() + 26) return searchIndex();
        int i = switch (style) {
            // floor makes points left of the centred row negative, so the range check below
            // rejects them.
            case TEXT -> (int) Math.floor((mx - textRowX()) / textTabW());
            case SIDE -> (int) ((my - getY()) / 27.0);
            case TOP -> (int) ((mx - getX()) / 27.0);
            case INVENTORY -> {
                int hit = -1;
                for (int j = 0; j < tabs.size(); j++) {
                    int left = nameTabX(j);
                    // Only a point inside a tab's own width hits it, so the 1-pixel gaps between
                    // tabs give -1.
                    if (mx >= left && mx < left + nameTabW(tabs.get(j))) hit = j;
                }
                yield hit;
            }
        };
        // Rejects hits in the space past the last tab, such as the TEXT centring margins or the
        // rest of a widened TOP box.
        return (i < 0 || i >= tabs.size()) ? -1 : i;
    }

    @Override
    protected void extractWidgetRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        Font font = Minecraft.getInstance().font;
        int sel = chosen.getAsInt();
        int hover = tabAt(mouseX, mouseY);
        int edge = edge();
        for (int i = 0; i < tabs.size(); i++) {
            // TEXT tabs are all painted in this pass; for the other styles only the selected tab
            // is painted here.
            if (style == Style.TEXT) paintTextTab(ctx, font, i, i == sel, i == hover);
            else if (i == sel) itemTab(ctx, i, true, edge);
        }
        if (hasSearch() && sel == searchIndex()) paintSearchTab(ctx, true, edge);
        if (hasSearch() && hover == searchIndex()) {
            ctx.setTooltipForNextFrame(font, searchName, mouseX, mouseY);
        } else if ((style == Style.SIDE || style == Style.TOP) && hover >= 0) {
            ctx.setTooltipForNextFrame(font, tabs.get(hover).name(), mouseX, mouseY);
        }
    }

    public void extractBehind(Gfx ctx) {
        // TEXT tabs draw nothing behind, and a hidden widget draws nothing.
        if (style == Style.TEXT || !visible) return;
        int sel = chosen.getAsInt();
        int edge = edge();
        for (int i = 0; i < tabs.size(); i++) if (i != sel) itemTab(ctx, i, false, edge);
        if (hasSearch() && sel != searchIndex()) paintSearchTab(ctx, false, edge);
    }

    private void paintSearchTab(Gfx ctx, boolean on, int edge) {
        int px = searchX();
        int py = edge - 32 + 4;
        // The search tab passes a fixed index of 6 to topTab, where item tabs pass their own
        // index.
        Vanilla.topTab(ctx, px, edge, 6, on);
        Icons.SEARCH.draw(ctx, px + 5, py + 9);
    }

    private void paintTextTab(Gfx ctx, Font font, int i, boolean on, boolean hot) {
        Tab t = tabs.get(i);
        int tw = textTabW();
        int px = textRowX() + i * tw;
        Vanilla.textTab(ctx, px, getY(), tw, on, hot);
        String name = Text.trim(font, t.name().getString(), tw - 8);
        int py = getY() + (on ? 7 : 8);
        ctx.text(font, name, px + (tw - font.width(name)) / 2, py,
                on ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        // Underlines the selected name, 10 pixels below the top of its text.
        if (on) ctx.fill(px + (tw - font.width(name)) / 2, py + 10,
                px + (tw + font.width(name)) / 2, py + 11, 0xFFFFFFFF);
        if (t.changed().getAsBoolean()) Vanilla.changed(ctx, px + 4, getY() + 4);
    }

    private void itemTab(Gfx ctx, int i, boolean on, int edge) {
        Tab t = tabs.get(i);
        if (style == Style.SIDE) {
            int py = getY() + i * 27;
            Vanilla.sideTab(ctx, edge, py, on);
            ctx.fakeItem(t.icon(), Vanilla.sideTabIconX(edge, on), py + 5);
            if (t.changed().getAsBoolean()) {
                Vanilla.changed(ctx, Vanilla.sideTabX(edge, on) + 3, py + 3);
            }
        } else if (style == Style.INVENTORY) {
            Font font = Minecraft.getInstance().font;
            int px = nameTabX(i);
            int tw = nameTabW(t);
            int py = edge - 32 + 4;
            // i == 0 tells topTextTab that this is the first tab in the row.
            Vanilla.topTextTab(ctx, px, edge, tw, i == 0, on);
            int ink = Vanilla.textOnPanel();
            ctx.text(font, t.name(), px + (tw - font.width(t.name())) / 2, py + 11,
                    ink, Text.shadow(ink));
            if (t.changed().getAsBoolean()) Vanilla.changed(ctx, px + 3, py + 3);
        } else {
            int px = getX() + i * 27;
            int py = edge - 32 + 4;
            Vanilla.topTab(ctx, px, edge, i, on);
            ctx.fakeItem(t.icon(), px + 5, py + 9);
            if (t.changed().getAsBoolean()) Vanilla.changed(ctx, px + 3, py + 3);
        }
    }

    @Override
    public void onClick(Click click, boolean doubled) {
        int i = tabAt(click.x(), click.y());
        // Clicking the tab that is already chosen does not fire the callback.
        if (i >= 0 && i != chosen.getAsInt()) onChoose.accept(i);
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && Draw.over(mx, my, getX(), getY(), width, height);
    }

    @Override
    public boolean keyPressed(KeyPress input) {
        if (!isFocused()) return false;
        int k = input.key();
        int dir = (k == Keys.KEY_LEFT || k == Keys.KEY_UP) ? -1
                : (k == Keys.KEY_RIGHT || k == Keys.KEY_DOWN) ? 1 : 0;
        if (dir == 0) return false;
        // floorMod wraps in both directions over count(), which includes the search tab; for
        // example, with 4 tabs plus search, Left from 0 gives 4, the search tab.
        onChoose.accept(Math.floorMod(chosen.getAsInt() + dir, count()));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        int sel = chosen.getAsInt();
        // An index outside both the tabs and the search tab adds no narration.
        if (sel >= 0 && sel < tabs.size()) {
            out.add(NarratedElementType.TITLE,
                    Component.translatable("narrator.select", tabs.get(sel).name()));
        } else if (hasSearch() && sel == searchIndex()) {
            out.add(NarratedElementType.TITLE,
                    Component.translatable("narrator.select", searchName));
        }
    }
}
