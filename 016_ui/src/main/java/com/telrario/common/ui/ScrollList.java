/*
 * Draws a vertical list of fixed-height rows inside a ScrollView, maps the pointer to rows, and
 * turns clicks into selection, icon toggles, section toggles or a trailing row action. Fluent
 * setters install optional callbacks that add features: the eye, star or folder icon column,
 * section headers, a group stripe, a picture, dim text and the action button. A row's content
 * position is its index times rowH, and view.top converts that to a screen y. setGeometry and
 * setItems both push the new content height to the view. A click on a row needing confirmation
 * arms it, and the armed item stays until the next click.
 */
package com.telrario.common.ui;

import com.telrario.common.ui.settings.KitStyle;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ScrollList<T> {

    /**
     * Outer bounds from setGeometry, used for hit testing and to stop drawing rows below the
     * bottom edge.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Row pitch in pixels. It multiplies indices into content offsets and divides offsets back
     * into indices.
     */
    private int rowH = 18;
    /**
     * Index into items, with -1 meaning no selection.
     */
    private int selected = -1;
    /**
     * Held as given, so a caller's later changes to the list show up without another setItems, but
     * the content height is only recomputed by setItems or setGeometry.
     */
    private List<T> items = List.of();
    /**
     * Well mode makes the view place its bar inside the panel and narrow the painted background to
     * make room for it.
     */
    private final ScrollView view = new ScrollView().well(true);

    /** How the list's background, rows and text are painted. */
    public interface Skin {
        /** The panel behind the rows. */
        void background(Gfx ctx, int x, int y, int w, int h);
        /**
         * Paints one row's backing, with the selected and hovered flags chosen by render.
         */
        void row(Gfx ctx, int x, int y, int w, int h, boolean selected, boolean hovered);
        /**
         * Returns the label colour. render passes dim as true for section headers as well as for
         * rows matched by dimMark.
         */
        int text(boolean selected, boolean folder, boolean dim);
        /**
         * The colour used for right-hand labels, section chevrons and the rule above sections.
         */
        int secondary();
        /** Whether row labels are shadowed. */
        boolean shadow();

        /** {@linkplain Skin#background} for callers still on {@link GuiGraphicsExtractor}. */
        @Deprecated
        default void background(GuiGraphicsExtractor ctx, int x, int y, int w, int h) {
            background(ExtractorGfx.of(ctx), x, y, w, h);
        }
        /** {@linkplain Skin#row} for callers still on {@link GuiGraphicsExtractor}. */
        @Deprecated
        default void row(GuiGraphicsExtractor ctx, int x, int y, int w, int h,
                         boolean selected, boolean hovered) {
            row(ExtractorGfx.of(ctx), x, y, w, h, selected, hovered);
        }

        /** Flat wash on the bare panel. */
        Skin DEFAULT = new Skin() {
            @Override public void background(Gfx ctx, int x, int y, int w, int h) {
                Draw.panel(ctx, x, y, w, h);
            }
            @Override public void row(Gfx ctx, int x, int y, int w, int h, boolean selected, boolean hovered) {
                Draw.rowWash(ctx, x, y, w, h, selected, hovered);
            }
            @Override public int text(boolean selected, boolean folder, boolean dim) {
                // Selection overrides folder, and folder overrides dim.
                if (selected) return 0xFFFFFFFF;
                return folder ? 0xFFE6B84A : dim ? 0xFF8A9199 : 0xFFE6E8EA;
            }
            @Override public int secondary() {
                return 0xFF8A9199;
            }
            @Override public boolean shadow() {
                return true;
            }
        };
    }

    private Skin skin = Skin.DEFAULT;

    public ScrollList<T> skin(Skin skin) {
        // A null skin falls back to DEFAULT, so render never meets a null skin.
        this.skin = skin == null ? Skin.DEFAULT : skin;
        return this;
    }

    /** Paints a small thumbnail for rows that carry one; the row text indents clear of it. */
    @FunctionalInterface
    public interface Picture<T> {
        /**
         * The picture is centred on (cx, cy) and fits a square of side size.
         */
        void draw(Gfx ctx, T item, int cx, int cy, int size);
    }

    /**
     * primary is applied to every drawn row with no null check. secondary may be null, which means
     * no right-hand label.
     */
    private final Function<T, String> primary;
    private final Function<T, String> secondary;
    /**
     * A non-null eyeState turns the eye on, and eyeApplies limits it to some rows, where null
     * means every row.
     */
    private Predicate<T> eyeState;
    private Consumer<T> onEyeToggle;
    private Predicate<T> eyeApplies;
    private Predicate<T> sectionMark;
    private Predicate<T> sectionOpen;
    private Consumer<T> onSectionToggle;
    private Predicate<T> starApplies;
    private Predicate<T> starState;
    private Consumer<T> onStarToggle;
    private Predicate<T> folderMark;
    /**
     * Returns null for rows outside any group, so those rows get no stripe or prefix.
     */
    private Function<T, Integer> groupColour;
    private String groupPrefix = "";
    private Predicate<T> dimMark;
    private Picture<T> picture;

    /**
     * ICON_W is the icon column's width. STRIPE_W is the group stripe's width and also trims the
     * section rule and picture. INSET is passed to the view as all three paddings.
     */
    private static final int ICON_W = 16;
    private static final int STRIPE_W = 2;
    private static final int INSET = 3;

    public ScrollList(Function<T, String> primary, Function<T, String> secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public ScrollList<T> eyeToggle(Predicate<T> state, Consumer<T> onToggle) {
        this.eyeState = state;
        this.onEyeToggle = onToggle;
        return this;
    }

    public ScrollList<T> eyeOn(Predicate<T> applies) {
        this.eyeApplies = applies;
        return this;
    }

    /** Category headers — {@code open} draws the disclosure. */
    public ScrollList<T> sections(Predicate<T> isSection, Predicate<T> open, Consumer<T> onToggle) {
        this.sectionMark = isSection;
        this.sectionOpen = open;
        this.onSectionToggle = onToggle;
        return this;
    }

    private boolean isSection(T item) { return sectionMark != null && sectionMark.test(item); }

    private boolean hasEye(T item) {
        // A row has an eye only when a state predicate exists, even if no toggle callback was
        // given.
        return eyeState != null && (eyeApplies == null || eyeApplies.test(item));
    }

    /**
     * The star is drawn and clickable only when onToggle is non-null, and applies may be null to
     * cover every row.
     */
    public ScrollList<T> starToggle(Predicate<T> applies, Predicate<T> state, Consumer<T> onToggle) {
        this.starApplies = applies;
        this.starState = state;
        this.onStarToggle = onToggle;
        return this;
    }

    public ScrollList<T> folderMark(Predicate<T> isFolder) {
        this.folderMark = isFolder;
        return this;
    }

    /** Paints a coloured stripe (plus {@code prefix}) before the primary text, for rows that
     *  belong to a group. */
    public ScrollList<T> groupMark(Function<T, Integer> colour, String prefix) {
        this.groupColour = colour;
        this.groupPrefix = prefix == null ? "" : prefix;
        return this;
    }

    /** Draws a small picture before the text of each non-section row. */
    public ScrollList<T> picture(Picture<T> draw) {
        this.picture = draw;
        return this;
    }

    /** Fainter text for rows where {@code dim} holds. */
    public ScrollList<T> dimMark(Predicate<T> dim) {
        this.dimMark = dim;
        return this;
    }

    private Icons.Icon actionIcon;
    private Component actionTip;
    private Component actionArmedTip;
    private Predicate<T> actionConfirm;
    private Consumer<T> action;
    private Predicate<T> actionApplies;
    /**
     * Compared by identity (==), so an equal but distinct item in a refreshed list is not armed.
     */
    private T armed;

    /**
     * The row's trailing action button, shown on the hovered, the selected and an armed row.
     * On a row where {@code confirm} holds, the first click arms the button (its tooltip
     * switches to {@code armedTip}) and a second click performs; other rows perform at once.
     *
     * @param confirm which rows need the confirmation; {@code null} means none do
     */
    public ScrollList<T> rowAction(Icons.Icon icon, Component tip, Predicate<T> confirm,
                                   Component armedTip, Consumer<T> action) {
        this.actionIcon = icon;
        this.actionTip = tip;
        this.actionConfirm = confirm;
        this.actionArmedTip = armedTip;
        this.action = action;
        return this;
    }

    /** Limits the action to rows where {@code applies} holds. */
    public ScrollList<T> actionOn(Predicate<T> applies) {
        this.actionApplies = applies;
        return this;
    }

    private boolean actionApplies(T item) {
        // Section headers never carry the action, whatever actionApplies says.
        return !isSection(item) && (actionApplies == null || actionApplies.test(item));
    }

    private int actionSize() {
        // Capped at both 18 and the row height, so a 14px row gets a 14px button.
        return Math.min(18, rowH);
    }

    private int actionX() {
        // Right-aligned to the content area, which the view narrows while the content scrolls, so
        // the button moves left when the bar appears.
        return view.contentX() + view.contentWidth() - actionSize();
    }

    private boolean showsAction(int idx, int hoverRow) {
        if (action == null || idx < 0 || idx >= items.size() || !actionApplies(items.get(idx))) {
            return false;
        }
        // Shown on the hovered row, the selected row and an armed row.
        return idx == hoverRow || idx == selected || items.get(idx) == armed;
    }

    /** Whether (mx,my) sits on row {@code idx}'s action button. */
    private boolean onAction(int idx, double mx, double my) {
        int size = actionSize();
        // Centres the button in the row. With rowH 20 and size 18, it sits 1px below the row top.
        int top = view.top(idx * rowH) + (rowH - size) / 2;
        int left = actionX();
        // Half-open bounds, so the pixel just past the right or bottom edge misses.
        return mx >= left && mx < left + size && my >= top && my < top + size;
    }

    public void setGeometry(int x, int y, int w, int h, int rowH) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rowH = rowH;
        view.setBounds(x, y, w, h, INSET, INSET, INSET);
        // Recomputed because rowH may have changed the total height.
        view.setContentHeight(contentH());
    }

    private int contentH() {
        return items.size() * rowH;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? List.of() : items;
        // Drop a selection past the end of the new list.
        if (selected >= this.items.size()) {
            selected = -1;
        }
        view.setContentHeight(contentH());
    }

    public List<T> items() {
        return items;
    }

    public int selectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int i) {
        // Out-of-range indices clear the selection instead of throwing. A valid one is scrolled
        // into view.
        selected = i >= 0 && i < items.size() ? i : -1;
        if (selected >= 0) view.reveal(selected * rowH, rowH);
    }

    public T selected() {
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    public int visibleRows() {
        // Never below 1, even when the view is shorter than a row.
        return Math.max(1, view.viewHeight() / Math.max(1, rowH));
    }

    public boolean isInside(double mx, double my) {
        return Draw.over(mx, my, x, y, w, h);
    }

    public int rowAt(double mx, double my) {
        if (!isInside(mx, my)) return -1;
        // The range must exclude the bar's own column, or a click on it selects a row.
        if (view.onBar(mx, my)) return -1;
        int ix = view.contentX();
        // Clicks in the left or right padding or in the top pad above the first row miss every
        // row.
        if (mx < ix || mx >= ix + view.contentWidth() || my < view.contentY()) return -1;
        // Converts screen y to a content y and then to an index. With contentY 103, offset 40,
        // rowH 18 and my 120, (120 − 103 + 40) / 18 = 3.16, which floors to row 3.
        int idx = (int) Math.floor((my - view.contentY() + view.offset()) / rowH);
        return idx >= 0 && idx < items.size() ? idx : -1;
    }

    /** What a click on the list hit. */
    public enum Hit { NONE, SCROLLBAR, ICON, ROW, ACTION, SECTION }

    public Hit mouseClicked(double mx, double my) {
        // The scrollbar gets first claim, so a press on it never reaches the rows.
        if (view.mouseClicked(mx, my)) return Hit.SCROLLBAR;
        int row = rowAt(mx, my);
        // Any click clears the armed row; only a second click on the same armed button performs.
        T was = armed;
        armed = null;
        if (row < 0) return Hit.NONE;
        T item = items.get(row);
        // Section headers only toggle. They are never selected and never reach the action or icon
        // checks.
        if (isSection(item)) {
            if (onSectionToggle != null) {
                onSectionToggle.accept(item);
            }
            return Hit.SECTION;
        }
        // The action button is checked before the icon column.
        if (action != null && onAction(row, mx, my) && actionApplies(item)) {
            // A row needing confirmation is armed by its first click.
            if (actionConfirm != null && actionConfirm.test(item) && was != item) {
                armed = item;
                return Hit.ACTION;
            }
            action.accept(item);
            return Hit.ACTION;
        }
        // Only the leading ICON_W + 4 pixels count as the icon column. When toggleIcon declines,
        // for example on a folder row, the click falls through to selection.
        if (hasIconColumn() && mx < view.contentX() + ICON_W + 4 && toggleIcon(items.get(row))) {
            return Hit.ICON;
        }
        selected = row;
        return Hit.ROW;
    }

    public boolean mouseDragged(double my) {
        return view.mouseDragged(my);
    }

    public boolean mouseReleased() {
        return view.mouseReleased();
    }

    public boolean mouseScrolled(double mx, double my, double verticalAmount) {
        return view.mouseScrolled(mx, my, verticalAmount);
    }

    public Scrollbar scrollbar() {
        return view.scrollbar();
    }

    /** The underlying scroll view. */
    public ScrollView view() {
        return view;
    }

    private boolean toggleIcon(T item) {
        // The eye takes precedence over the star. An eye row with no callback, or a folder row, is
        // not toggled here and returns false so the row gets selected.
        if (hasEye(item) && onEyeToggle != null) {
            onEyeToggle.accept(item);
            return true;
        }
        if (hasEye(item) || isFolder(item)) return false;
        if (onStarToggle != null && (starApplies == null || starApplies.test(item))) {
            onStarToggle.accept(item);
            return true;
        }
        return false;
    }

    private boolean hasIconColumn() {
        // The column is reserved whenever any icon feature is configured, even on rows that show
        // no icon.
        return eyeState != null || onStarToggle != null || folderMark != null;
    }

    private boolean isFolder(T item) {
        return folderMark != null && folderMark.test(item);
    }

    public void render(Gfx ctx, Font font, int mouseX, int mouseY) {
        // The background is painted before clipping, using the well width that leaves room for the
        // bar.
        view.drawWell(ctx, skin);
        int hoverRow = rowAt(mouseX, mouseY);
        int bodyX = view.contentX();

        // Only rows inside the viewport are drawn.
        int rowW = view.contentWidth();
        // With INSET 3 and STRIPE_W 2, this is bodyX + rowW − 4, where the right-hand text ends
        // when no action button shows.
        int rightEdge = bodyX + rowW - 2 * INSET + STRIPE_W;
        view.clip(ctx);
        // Starts one pixel early, so a row whose bottom edge just touches the viewport is not
        // skipped. At offset 0, Java's truncating division gives 0.
        int first = Math.max(0, (view.offset() - 1) / Math.max(1, rowH));
        for (int idx = first; idx < items.size(); idx++) {
            int rowY = view.top(idx * rowH);
            // Rows are drawn top to bottom, so the first row starting at or past the bottom edge
            // ends the loop.
            if (rowY >= y + h) break;
            int rowX = bodyX;

            boolean selectedRow = idx == selected;
            skin.row(ctx, rowX, rowY, rowW, rowH, selectedRow, idx == hoverRow);

            T item = items.get(idx);
            // Vertically centres the font's 9px line.
            int oy = rowY + (rowH - 9) / 2 + 1;
            int ix = rowX + 2 * INSET;
            int ar = rightEdge;

            // A rule above each section after the first.
            boolean section = isSection(item);
            if (section && idx > 0) {
                // Keeps the secondary colour's RGB and replaces its alpha byte with a fixed
                // translucent one.
                ctx.fill(rowX + STRIPE_W, rowY, rowX + rowW - STRIPE_W, rowY + 1,
                        skin.secondary() & 0x00FFFFFF | 0x50000000);
            }

            if (hasIconColumn()) {
                int cx = rowX + INSET + ICON_W / 2;
                int cy = rowY + rowH / 2;
                // The drawing precedence is section chevron, then eye, then folder, then star,
                // which matches the order toggleIcon tests in.
                if (section) {
                    boolean open = sectionOpen != null && sectionOpen.test(item);
                    Glyphs.drawCentred(ctx, open ? Glyphs.CHEVRON_OPEN : Glyphs.CHEVRON_CLOSED,
                            cx, cy, skin.secondary());
                } else if (hasEye(item)) {
                    (eyeState.test(item) ? Icons.EYE : Icons.EYE_CLOSED).drawCentred(ctx, cx, cy);
                } else if (isFolder(item)) {
                    Glyphs.folder(ctx, cx, cy);
                } else if (onStarToggle != null && (starApplies == null || starApplies.test(item))) {
                    boolean on = starState != null && starState.test(item);
                    (on ? Icons.BOOKMARK : Icons.BOOKMARK_OFF).drawCentred(ctx, cx, cy);
                }
                // The text moves past the icon column on every row, so labels stay aligned whether
                // or not this row drew an icon.
                ix = rowX + ICON_W + 4;
            }
            if (picture != null && !section) {
                // A square two stripe widths shorter than the row, but at least 8px. For rowH 18
                // that is 14, which moves the text right by 18.
                int size = Math.max(8, rowH - STRIPE_W * 2);
                picture.draw(ctx, item, ix + size / 2, rowY + rowH / 2, size);
                ix += size + 4;
            }
            // When the action shows, the text ends before its button.
            boolean acting = showsAction(idx, hoverRow);
            int end = acting ? actionX() - 4 : ar;
            // Leaves room for the right-hand label plus the 8px gap added by secondaryWidth.
            int primaryMax = end - ix - secondaryWidth(font, item);

            Integer group = groupColour == null ? null : groupColour.apply(item);
            if (group != null) {
                // A thin stripe at the row's left edge, inset 1px from the top and bottom.
                ctx.fill(rowX + 1, rowY + 1, rowX + 1 + STRIPE_W, rowY + rowH - 1, group);
                if (!groupPrefix.isEmpty()) {
                    ctx.text(font, groupPrefix, ix, oy, group);
                    int pw = font.width(groupPrefix);
                    ix += pw;
                    // The prefix shifts the primary text right and takes its width from the space
                    // left for it.
                    primaryMax -= pw;
                }
            }

            int colour = skin.text(selectedRow, isFolder(item), section || dimMark != null && dimMark.test(item));
            ctx.text(font, Text.trim(font, primary.apply(item), primaryMax), ix, oy, colour, skin.shadow());

            if (secondary != null) {
                String right = secondary.apply(item);
                if (right != null && !right.isEmpty()) {
                    // Right-aligned to end, so it sits just before the action button when the
                    // button shows.
                    ctx.text(font, right, end - font.width(right), oy, skin.secondary(), skin.shadow());
                }
            }

            if (acting) {
                int size = actionSize();
                int ax = actionX(), ay = rowY + (rowH - size) / 2;
                // Hot only when the pointer is over this row's button, which drives both the hover
                // look and the tooltip.
                boolean hot = idx == hoverRow && onAction(idx, mouseX, mouseY);
                // An armed button keeps its armed plate.
                boolean danger = item == armed;
                KitStyle.ghost(ctx, actionIcon, ax, ay, size, hot, false,
                        danger ? Draw.Plate.ARMED : Draw.Plate.NORMAL);
                // Falls back to the normal tooltip when an armed row has no armed tooltip.
                Component tip = danger && actionArmedTip != null ? actionArmedTip : actionTip;
                if (hot && tip != null) {
                    ctx.setTooltipForNextFrame(font, tip, mouseX, mouseY);
                }
            }
        }

        // The scissor is released before the bar is drawn, and renderBar syncs the bar to the
        // current offset first.
        view.unclip(ctx);
        view.renderBar(ctx, mouseX, mouseY);
    }

    private int secondaryWidth(Font font, T item) {
        if (secondary == null) return 0;
        String label = secondary.apply(item);
        // The extra 8px is the gap kept between the primary text and this label.
        return label == null || label.isEmpty() ? 0 : font.width(label) + 8;
    }

    /** {@linkplain #render(Gfx,Font,int,int)} for callers still on {@link GuiGraphicsExtractor}. */
    @Deprecated
    public void render(GuiGraphicsExtractor ctx, Font font, int mouseX, int mouseY) {
        render(ExtractorGfx.of(ctx), font, mouseX, mouseY);
    }

}
