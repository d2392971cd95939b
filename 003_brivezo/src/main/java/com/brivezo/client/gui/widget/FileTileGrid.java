package com.brivezo.client.gui.widget;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.SortHeader;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Shared presentation for library-shaped lists. A place supplies a {@link Model} (how to read the name, sub line,
 * icons), then declares its current items and selection through {@link #setItems} and paints/hit-tests through this.
 * <ul>
 *   <li><b>Tiles</b> — the default, separated icon cards. The column count is derived from the available width.</li>
 *   <li><b>Rows</b> ({@link #list}) — one name/format/size/date line per item, with a sortable column header.</li>
 * </ul>
 * All geometry is in screen pixels.
 */
public final class FileTileGrid<T> {
    private static final int TILE_MIN_W = 96;
    /** Preferred tile width (px); the column count aims for it before clamping to the minimum and maximum. */
    private static final int TILE_PREF_W = 128;
    private static final int TILE_MAX_W = 180;
    private static final float PICTURE_ASPECT = 0.625F;
    private static final int GAP = 6;
    private static final int PAD = 4;
    private static final int STAR = 16;
    // Row (list mode) geometry.
    private static final int ROW_H = 30;
    private static final int ROW_GAP = 2;
    private static final int ROW_PIC_W = 42;
    private static final int FORMAT_W = 56;
    private static final int SIZE_W = 72;
    private static final int DATE_W = 76;
    private static final int COL_GAP = 8;
    private static final int NAME_MIN = 110;

    public enum Hit {
        /** Nothing actionable (empty space). */
        NONE,
        /** The tile's body; the tile becomes selected. */
        TILE,
        /** The favourite (bookmark) toggle. */
        STAR,
        /** A column header of the list-mode sort header. */
        SORT
    }

    /** What every place supplies. {@code picture} gives a file's thumbnail state; folders draw an icon instead. */
    public record Model<T>(Function<T, String> name,
                           Function<T, String> sub,
                           Predicate<T> folder,
                           Predicate<T> up,
                           Predicate<T> favorite,
                           Function<T, Picture> picture,
                           Function<T, String> format,
                           Function<T, String> size) {
    }

    /** A file's thumbnail texture, or a state to render: a pulse while loading, a warning if unreadable. */
    public record Picture(Identifier texture, boolean failed) {
        /**
         * Both placeholders have no texture. failed decides between the loading pulse and the
         * warning glyph.
         */
        public static final Picture LOADING = new Picture(null, false);
        public static final Picture FAILED = new Picture(null, true);
    }

    private final Model<T> model;
    private Look look;
    private List<T> items = List.of();
    private int selected = -1;

    // Geometry, recomputed in setGeometry/relayout.
    private int x, y, w, h;
    private int cols = 1;
    private int tileW = TILE_PREF_W;
    private int pictureH = 80;
    private int tileH;
    private int originX;

    private final ScrollView view = new ScrollView();
    private boolean list;
    private final SortHeader header = new SortHeader(null, true);
    private Font font;

    public FileTileGrid(Model<T> model) {
        this.model = model;
    }

    /** Sets the look used for plates, text and the header. */
    public void look(Look look) {
        this.look = look;
    }

    /** Switch to dense one-line rows instead of tiles. Must precede {@link #setGeometry}. */
    public void list(boolean on) {
        this.list = on;
    }

    /** Seed the row sort (column id + direction). */
    public void sortedBy(String id, boolean ascending) {
        this.header.set(id, ascending);
    }

    /** The active sort column id. */
    public String sortId() {
        return this.header.sortId();
    }

    /** True when the active sort is ascending. */
    public boolean sortAscending() {
        return this.header.ascending();
    }

    private int textH() {
        // Room below the picture for the name at +4 and the optional sub line at +15.
        return KitFrame.house(this.look) ? 25 : 30;
    }

    private int gap() {
        return this.list ? ROW_GAP : GAP;
    }

    public void setGeometry(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // In list mode the top 16 px hold the sort header: labels at y + 2 and the rule at y + 14.
        // The scroll view starts below them.
        int head = this.list ? 16 : 0;
        this.view.setBounds(x, y + head, w, h - head, KitFrame.scrollInset(KitFrame.look()), PAD);
        relayout();
    }

    private void relayout() {
        this.view.layout(this::layoutAt);
    }

    /** Given the content width, derive the column count and the per-tile geometry; returns the content height.
     * Rows are a single full-width column. */
    private int layoutAt(int avail) {
        // The width is raised to TILE_MIN_W first, so a single column is never narrower than the
        // minimum, even when the view is narrower.
        avail = Math.max(TILE_MIN_W, avail);
        if (this.list) {
            this.cols = 1;
            this.tileW = avail;
            // 42 * 4 / 7 = 24, which equals the row picture height ROW_H - 6 that drawRow uses.
            this.pictureH = ROW_PIC_W * 4 / 7;
            this.tileH = ROW_H;
            this.originX = this.view.contentX();
            return contentH();
        }
        // Natural columns to hit the preferred width, then shrink until every tile clears the minimum.
        this.cols = Math.max(1, Math.round((avail + GAP) / (float) (TILE_PREF_W + GAP)));
        while (this.cols > 1 && widthFor(avail, this.cols) < TILE_MIN_W) this.cols--;
        // Add columns while tiles exceed the maximum width and one more column still clears the minimum.
        while (widthFor(avail, this.cols + 1) >= TILE_MIN_W
                && widthFor(avail, this.cols) > TILE_MAX_W) {
            this.cols++;
        }
        // Worked example with avail 400: round(406 / 134) = 3 columns, and widthFor gives (400 -
        // 12) / 3 = 129. That lies between 96 and 180, so neither loop changes it, tileW is 129
        // and pictureH is round(123 * 0.625) = 77.
        this.tileW = Math.min(TILE_MAX_W, widthFor(avail, this.cols));
        // The picture pane is tileW - 6 wide (3 px inset on each side), and its height keeps the
        // 0.625 aspect of that pane.
        this.pictureH = Math.round((tileW - 6) * PICTURE_ASPECT);
        this.tileH = this.pictureH + 3 + textH();
        int blockW = this.cols * this.tileW + (this.cols - 1) * GAP;
        // Centre the block of columns in the available width.
        this.originX = this.view.contentX() + Math.max(0, (avail - blockW) / 2);
        return contentH();
    }

    private static int widthFor(int avail, int n) {
        return (avail - (n - 1) * GAP) / n;
    }

    /** The host hands over the current item slice and selection index. */
    public void setItems(List<T> items, int selected) {
        // A null list is treated as empty.
        this.items = items == null ? List.of() : items;
        this.selected = selected;
        // The selection index is stored as given and is not clamped to the new list.
        relayout();   // the scrollable height tracks the items
    }

    /** The grid tracks the selection; the host reads it back. */
    public int selected() {
        return selected;
    }

    private int contentH() {
        // Ceiling division: 7 items in 3 columns make 3 rows. With no items the height is 0, which
        // avoids a negative gap term.
        int rows = (items.size() + cols - 1) / cols;
        return rows == 0 ? 0 : rows * tileH + (rows - 1) * gap();
    }

    private int tileX(int i) {
        return originX + (i % cols) * (tileW + gap());
    }

    private int tileY(int i) {
        return view.top(i / cols * (tileH + gap()));
    }

    public boolean isInside(double mx, double my) {
        return Draw.over(mx, my, x, y, w, h);
    }

    /** The index of the item under {@code mx, my}, or -1. */
    public int indexAt(double mx, double my) {
        if (!view.inside(mx, my) || view.onBar(mx, my)) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            int tx = tileX(i);
            int ty = tileY(i);
            // Items are laid out row-major, so tileY never decreases with i. The first tile below
            // the viewport ends the search.
            if (ty > y + h) break;   // row-major: past the viewport, done
            if (mx >= tx && mx < tx + tileW && my >= ty && my < ty + tileH) return i;
        }
        return -1;
    }

    /** Classify a click: a header sorts when one is present; else star → {@link Hit#STAR}, any other tile point
     * selects it and → {@link Hit#TILE}; off-content → {@link Hit#NONE}. */
    public Hit click(double mx, double my) {
        // Header hits come before item hits. Before the first render there is no font, so no
        // header click can sort.
        if (this.list && this.font != null && header.click(mx, my, this.font)) return Hit.SORT;
        int i = indexAt(mx, my);
        if (i < 0) return Hit.NONE;
        T item = items.get(i);
        // The star test runs before the selection changes, so toggling a favourite leaves the
        // selection alone. Folders draw no star and never return STAR.
        if (!model.folder().test(item) && inStar(i, mx, my)) return Hit.STAR;
        selected = i;
        return Hit.TILE;
    }

    /** The visible item under the cursor (no selection side-effect), or null. */
    public T at(double mx, double my) {
        int i = indexAt(mx, my);
        return i < 0 ? null : items.get(i);
    }

    private boolean inStar(int index, double mx, double my) {
        int sx = starX(index), sy = starY(index);
        return mx >= sx && mx < sx + STAR && my >= sy && my < sy + STAR;
    }

    private int starX(int i) {
        return tileX(i) + tileW - STAR - PAD;
    }

    /** Vertically centred in a row; in tiles mode inset from the tile's top edge. */
    private int starY(int i) {
        return this.list ? tileY(i) + (tileH - STAR) / 2 : tileY(i) + PAD;
    }

    /** Move the selection by whole-tile {@code dx}/{@code dy}, clamped; returns the new index. No wrap.
     * Scrolls it into view. */
    public int move(int dx, int dy) {
        if (items.isEmpty()) return selected;
        // With no selection, any move lands on item 0. Otherwise the step is linear (dx + dy *
        // cols), so stepping right past a row's end reaches the next row's first item. The result
        // is clamped to [0, size - 1].
        int i = selected < 0 ? 0 : Math.max(0, Math.min(items.size() - 1, selected + dx + dy * cols));
        selected = i;
        // reveal takes the row's content offset, which is the same offset tileY passes to
        // view.top.
        view.reveal(i / cols * (tileH + gap()), tileH);
        return i;
    }

    /** Mouse-wheel scroll. */
    public boolean scrollBy(double amount) {
        return view.wheel(amount);
    }

    /** Begin a scrollbar-thumb drag (press). Returns true when the press hit a bar. */
    public boolean startScrollDrag(double mx, double my) {
        return view.mouseClicked(mx, my);
    }

    /** Scrollbar drag (move); returns true while it owns the gesture. */
    public boolean scrollDragTo(double my) {
        return view.mouseDragged(my);
    }

    /** End a scrollbar drag (release). */
    public void endScrollDrag() {
        view.mouseReleased();
    }

    public void render(Gfx g, Font font, int mouseX, int mouseY) {
        this.font = font;   // click hit-testing reads header widths without needing the Font at click time
        int hot = indexAt(mouseX, mouseY);
        if (this.list) drawHeader(g, font, mouseX, mouseY);
        view.clip(g);
        for (int i = 0; i < items.size(); i++) {
            int tx = tileX(i);
            int ty = tileY(i);
            if (ty > y + h) break;          // row-major order: past the viewport, done
            if (ty + tileH < y) continue;   // entirely above it (top rows scrolled)
            if (this.list) drawRow(g, font, items.get(i), i, tx, ty, i == hot);
            else drawTile(g, font, items.get(i), i, tx, ty, i == hot, mouseX, mouseY);
        }
        view.unclip(g);
        view.renderBar(g, mouseX, mouseY);
    }

    private void drawTile(Gfx g, Font font, T item, int i, int tx, int ty, boolean hot,
                          int mouseX, int mouseY) {
        boolean chosen = i == selected;
        KitFrame.plate(g, this.look, tx, ty, tileW, tileH, hot && !chosen, chosen);
        boolean house = KitFrame.house(this.look);
        int fg = KitFrame.plateText(this.look, hot && !chosen, chosen);   // name colour, follows hover/select
        // Keeps the name colour's RGB and replaces its alpha with 0xB0.
        int dim = (fg & 0xFFFFFF) | 0xB0000000;      // the sub line in the same hue, dimmed
        boolean shadowed = !house || House.SHADOW || chosen || hot;

        int px = tx + 3, py = ty + 3, pw = tileW - 6, ph = pictureH;
        g.fill(px, py, px + pw, py + ph, house ? 0xFF1A1E26 : 0xFF2B2F38);

        boolean folder = model.folder().test(item);
        if (folder) {
            // Folder icon drawn at double size, centred in the picture area.
            Icons.Icon gly = model.up().test(item) ? Icons.FOLDER_UP : Icons.FOLDER;
            g.pose().pushMatrix();
            // The glyph is drawn at twice its size, so offsetting by one glyph width and height
            // (half the scaled size) centres it.
            g.pose().translate(px + pw / 2f - gly.w(), py + ph / 2f - gly.h());
            g.pose().scale(2f, 2f);
            gly.draw(g, 0, 0);
            g.pose().popMatrix();
        } else {
            drawPicture(g, font, item, px, py, pw, ph, true);
            boolean fav = model.favorite().test(item);
            if (fav || hot) {   // filled when favourited; outline shown on hover
                Icons.Icon star = fav ? Icons.BOOKMARK : Icons.BOOKMARK_OFF;
                star.draw(g, starX(i), starY(i));
            }
        }

        String name = name(item);
        g.text(font, Text.trim(font, name, tileW - 8), tx + 4, py + ph + 4, fg, shadowed);
        String sub = model.sub().apply(item);
        if (sub != null && !sub.isBlank()) {
            g.text(font, Text.trim(font, sub, tileW - 8), tx + 4, py + ph + 15, dim, shadowed);
        }
    }

    private String name(T item) {
        // The "up" entry shows a translated label instead of the model's name.
        return model.up().test(item) ? Component.translatable("buildprint.local.up").getString() : model.name().apply(item);
    }

    /** A file's picture: the thumbnail texture when present, a warning glyph on failure ({@code word} adds the
     * translated "unreadable" caption under it), otherwise a pulsing placeholder while loading. */
    private void drawPicture(Gfx g, Font font, T item, int px, int py, int pw, int ph, boolean word) {
        Picture pic = model.picture().apply(item);
        if (pic.texture() != null) {
            GuiSprites.textureScaled(g, pic.texture(), px, py, pw, ph, 0, 0, 1, 1, 1, 1);
        } else if (pic.failed()) {
            if (word) {
                Icons.WARNING.drawCentred(g, px + pw / 2, py + ph / 2 - 5);
                Text.centred(g, font, Text.trim(font, Component.translatable("buildprint.local.unreadable").getString(), pw - 4),
                        px + pw / 2, py + ph / 2 + 6, 0xFF8A9199);
            } else {
                Icons.WARNING.drawCentred(g, px + pw / 2, py + ph / 2);
            }
        } else {   // still loading
            long t = Util.getMillis();
            // The alpha cycles between 24 and 48 with a period of 600π ms, roughly 1.9 s.
            int pulse = 24 + (int) (24 * (0.5 + 0.5 * Math.sin(t / 300.0)));
            // The inset is at most PAD and shrinks for small panes, so the pulse never closes up.
            int inset = Math.min(PAD, Math.min(pw, ph) / 6);
            g.fill(px + inset, py + inset, px + pw - inset, py + ph - inset, (pulse << 24) | 0xFFFFFF);
        }
    }

    /** The row column x-boundaries for a given tile origin, shared by the header and every row. The size and format
     * columns are only kept while the name column still has {@link #NAME_MIN} px; size is placed first, so format
     * drops first. The date column is always present. */
    private record Columns(int nameX, int nameR, int formatX, int sizeR, int dateR) {
        boolean format() { return formatX >= 0; }
        boolean size() { return sizeR >= 0; }
    }

    private Columns columns(int tx) {
        int nameX = tx + 3 + ROW_PIC_W + GAP;
        // The date column ends before a PAD + STAR + PAD strip, which leaves room for the
        // favourite toggle at the row's right edge.
        int dateR = tx + tileW - PAD - STAR - PAD;
        int right = dateR - DATE_W - COL_GAP;
        int sizeR = -1, formatX = -1;
        // Worked example with tx 0 and tileW 600: nameX 51, dateR 576, right 492. Size needs 492 -
        // 80 - 51 = 361 ≥ 110, so sizeR is 492. Format needs 412 - 64 - 51 = 297 ≥ 110, so formatX
        // is 356 and nameR is 348.
        if (right - SIZE_W - COL_GAP - nameX >= NAME_MIN) { sizeR = right; right -= SIZE_W + COL_GAP; }
        if (right - FORMAT_W - COL_GAP - nameX >= NAME_MIN) { formatX = right - FORMAT_W; right -= FORMAT_W + COL_GAP; }
        // -1 in formatX or sizeR marks a dropped column; format() and size() test for it.
        return new Columns(nameX, right, formatX, sizeR, dateR);
    }

    /** The sort header for list mode: column labels sharing the rows' columns exactly, plus a rule below. */
    private void drawHeader(Gfx g, Font font, int mouseX, int mouseY) {
        Columns c = columns(this.view.contentX());
        // The header is rebuilt every frame from the same columns() used by the rows, so labels
        // stay aligned as the width changes.
        header.clear();
        header.column("name", Component.translatable("buildprint.local.col.name"), c.nameX(), c.nameR() - c.nameX(), false, false);
        if (c.format()) header.column("format", Component.translatable("buildprint.local.col.format"), c.formatX(), FORMAT_W, false, false);
        if (c.size()) header.column("size", Component.translatable("buildprint.local.col.size"), c.sizeR() - SIZE_W, SIZE_W, true, true);
        header.column("date", Component.translatable("buildprint.local.col.date"), c.dateR() - DATE_W, DATE_W, true, true);
        header.render(g, font, this.look, this.y + 2, mouseX, mouseY);
        KitFrame.rule(g, this.look, this.view.contentX(), this.y + 12 + 2, this.view.contentWidth());
    }

    private void drawRow(Gfx ctx, Font font, T item, int i, int tx, int ty, boolean hot) {
        boolean chosen = i == selected;
        KitFrame.plate(ctx, this.look, tx, ty, tileW, tileH, hot && !chosen, chosen);
        boolean house = KitFrame.house(this.look);
        int fg = KitFrame.plateText(this.look, hot && !chosen, chosen);
        int dim = (fg & 0xFFFFFF) | 0xB0000000;
        boolean shadowed = !house || House.SHADOW || chosen || hot;

        int px = tx + 3;                 // a small inset so the picture pane insets into the plate
        int py = ty + 3, pw = ROW_PIC_W, ph = tileH - 6;
        ctx.fill(px, py, px + pw, py + ph, house ? 0xFF1A1E26 : 0xFF2B2F38);

        boolean folder = model.folder().test(item);
        if (folder) {   // the icon centred in the row's picture well
            (model.up().test(item) ? Icons.FOLDER_UP : Icons.FOLDER)
                    .drawCentred(ctx, px + pw / 2, py + ph / 2);
        } else {
            drawPicture(ctx, font, item, px, py, pw, ph, false);   // rows can't fit a caption under the art
        }

        Columns col = columns(tx);
        // Centres 8 px text in a 30 px row: (30 - 8) / 2 = 11.
        int textY = ty + (tileH - 8) / 2;

        String date = model.sub().apply(item);
        boolean hasDate = date != null && !date.isBlank();
        if (hasDate) date = Text.trim(font, date, DATE_W);
        // A file's name stops at the name column; a folder has no format/size, so its name spans up to the date.
        int nameR = folder ? (hasDate ? col.dateR() - font.width(date) - COL_GAP : col.dateR()) : col.nameR();
        // Folders have no format or size, so their name runs up to the date, or to dateR when
        // there is no date. The name width never goes below 10 px.
        ctx.text(font, Text.trim(font, name(item), Math.max(10, nameR - col.nameX())), col.nameX(), textY, fg, shadowed);

        if (!folder && col.format()) {
            String f = model.format().apply(item);
            if (f != null && !f.isBlank())
                ctx.text(font, Text.trim(font, f, FORMAT_W), col.formatX(), textY, dim, shadowed);
        }
        if (!folder && col.size()) {
            String s = model.size().apply(item);
            if (s != null && !s.isBlank()) {
                s = Text.trim(font, s, SIZE_W);
                ctx.text(font, s, col.sizeR() - font.width(s), textY, dim, shadowed);
            }
        }

        // Date right-aligned so it ends exactly at dateR.
        if (hasDate) ctx.text(font, date, col.dateR() - font.width(date), textY, dim, shadowed);

        // The favourite toggle sits at the row's far right.
        if (!folder) {
            boolean fav = model.favorite().test(item);
            if (fav || hot) {
                Icons.Icon star = fav ? Icons.BOOKMARK : Icons.BOOKMARK_OFF;
                star.draw(ctx, starX(i), starY(i));
            }
        }
    }
}
