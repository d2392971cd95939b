package com.brivezo.client.gui.widget;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.Listing;
import com.brivezo.marketplace.MarketplaceText;
import com.brivezo.marketplace.ThumbnailCache;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.icons.IconDraw;
import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.settings.SortHeader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The marketplace content area: a grid of thumbnail cards <em>or</em>, in list view, tight rows with
 * title / author / likes / downloads columns under a sortable header.
 *
 * <p>Scrolling, the draggable handle, click targeting and the scissor all live in one {@link ScrollView};
 * this class contributes the layout and the card and row rendering.
 */
public final class MarketplaceGrid {

    /** Card surface + hover, outline, empty-thumbnail and carousel dot colours. */
    private static final int CARD_BG = 0xE01A1C20, CARD_HOVER = 0xE0242830, CARD_BORDER = 0x40FFFFFF,
            THUMB_EMPTY = 0x30FFFFFF;
    public static final int DOT_ON = 0xFFFFFFFF, DOT_OFF = 0x66FFFFFF;

    private static final int CARD_MIN_W = 112, CARD_PREF_W = 156, CARD_MAX_W = 208;   // each card stays inside this band
    /**
     * For example, at the preferred 156 px card width the thumbnail is round(156 * 0.5735294) = 89
     * px tall.
     */
    private static final float THUMB_ASPECT = 0.5735294F;          // thumbnail height per card width
    private static final int TEXT_H = 46;                          // title + author + stats strip under the shot
    private static final int GAP = 10;                             // gap between cards in grid view
    private static final int PAD = 8;                              // inset from the view bounds to the content
    private static final int DOT = 4, DOT_GAP = 3;

    private int x, y, w, h;
    private Look look;                       // non-null on the surface look: cards get the plate + theme ink
    private final ScrollView view = new ScrollView();   // scroll + scissor + scrollbar

    /** List view: one full-width row per item instead of the grid. */
    private boolean list;
    private static final int ROW_H = 36, ROW_GAP = 2;
    private static final int ROW_PIC_W = 60;                       // picture band on the row's left
    private static final int AUTHOR_W = 96, LIKES_W = 48, DL_W = 56, COL_GAP = 8, TITLE_MIN = 90;

    /** Source rows in API order. {@link #items} is what's drawn. */
    private List<Listing> source = List.of();
    private List<Listing> items = List.of();

    private final SortHeader header = new SortHeader(null, false);
    /** The server's current sort, shown on the matching stats column. */
    private String serverSort = "new";
    /** Client-only sort (author / title), or null when the current order is the server's. */
    private String clientSort;
    private boolean clientAscending = true;
    private Font font;   // captured in render(): headerClick() needs it

    /** Slug of the hovered card whose URLs were already passed to {@link ThumbnailCache#prioritize}. */
    private String preloadedSlug;
    /** Last render's mouse pos: the hover prefetch only runs when the mouse moved. */
    private int lastMouseX = -1, lastMouseY = -1;
    /** Extra grid rows prefetched below the last on-screen row. */
    private static final int LOOKAHEAD_ROWS = 2;
    /** Slugs whose card draw already threw once: logged once each, then drawn as a blank card. */
    private static final Set<String> LOGGED_DRAW_ERROR = ConcurrentHashMap.newKeySet();

    /** Content width last measured by the view's layout pass. */
    private int avail;

    public void look(Look look) {
        this.look = look;
    }

    /** Switch to / from the row-per-item layout. Scroll resets since the geometry changes entirely. */
    public void list(boolean on) {
        // Scroll resets only on an actual mode change, so repeated calls with the same value keep
        // the position.
        if (on != list) view.scrollTo(0);
        list = on;
    }

    public void serverSort(String sort) {
        this.serverSort = sort;
    }

    /** Drop the client-side sort and show the server order again. */
    public void clearClientSort() {
        this.clientSort = null;
        resort();
    }

    /** The sort id the header should show: the client sort if any, otherwise the stats column matching the server sort. */
    private String shownSort() {
        if (clientSort != null) return clientSort;
        return switch (serverSort) {
            case "popular" -> "downloads";
            case "liked"   -> "likes";
            default        -> null;
        };
    }

    /**
     * Header click in list mode: a likes / downloads column returns the server sort to request ("liked" /
     * "popular"), a name column sorts the loaded rows in place and returns an empty string, and a click that
     * hit no column returns {@code null}.
     */
    public String headerClick(double mx, double my) {
        if (!list || font == null) return null;
        // The header is refreshed with the current sort before the click, so it toggles the
        // direction from what is actually shown.
        header.set(shownSort(), clientSort != null && clientAscending);
        if (!header.click(mx, my, font)) return null;

        String id = header.sortId();
        if (id.equals("likes") || id.equals("downloads")) {
            // a server sort: the caller re-requests and setItems() replaces source
            this.clientSort = null;
            resort();
            return id.equals("likes") ? "liked" : "popular";
        }
        this.clientSort = id;
        this.clientAscending = header.ascending();
        resort();
        // The empty string is distinct from null: the click hit a column, but no request is
        // needed.
        return ""; // client-local: redrawn, no request
    }

    /** Rebuild {@link #items} from {@link #source}: API order, or {@link #clientSort}. */
    private void resort() {
        if (clientSort == null) {
            // items and source are the same list in this mode, so nothing may mutate items in
            // place.
            items = source; // shared, not copied: setItems() replaces it wholesale.
        } else {
            Comparator<Listing> by = Comparator.comparing(l -> sortKey(
                    // sort the sanitized text the column shows, not the raw name
                    clientSort.equals("author") ? l.author : titleOf(l)));
            // The copy keeps source in API order, so clearing the client sort restores it.
            List<Listing> sorted = new ArrayList<>(source);
            // List.sort is stable, so rows with equal keys keep their API order.
            sorted.sort(clientAscending ? by : by.reversed());
            items = sorted;
        }
        clampScroll();
    }

    /** Sanitized, lowercased sort key. */
    private static String sortKey(String s) {
        // A null name sorts as "", so it comes first in ascending order.
        return s == null ? "" : MarketplaceText.sanitize(s).toLowerCase(Locale.ROOT);
    }

    /** The title shown for a listing: its slug when the title is blank. Sort and draw both use this. */
    private static String titleOf(Listing item) {
        return item.title == null || item.title.isBlank() ? item.slug : item.title;
    }

    /** Vertical gap between rows/cards in the current mode (tight in list view). */
    private int gap() { return list ? ROW_GAP : GAP; }

    public void setGeometry(int x, int y, int w, int h) {
        // The first shown index, read before the layout below changes.
        int firstShown = firstVisible();
        int oldCols = cols, oldCardH = cardH;
        this.x = x; this.y = y; this.w = w; this.h = h;
        // This is the height of the sort header band, which sits above the scroll view in list
        // mode.
        int head = list ? 16 : 0; // the column header band above the rows in list view
        // List rows use a 4 px inset instead of PAD.
        view.setBounds(x, y + head, w, h - head, KitFrame.scrollInset(KitFrame.look()), list ? 4 : PAD);

        clampScroll(); // re-derives cols/card size and keeps the offset inside the content height

        // When the card grid changed, re-anchor on the top row's index so the place is kept.
        if (!items.isEmpty() && scroll() > 0 && (cols != oldCols || cardH != oldCardH))
            view.scrollTo((firstShown / cols) * (cardH + gap()));
    }

    private int usableW() {
        return Math.max(CARD_MIN_W, avail);
    }

    /**
     * These are defaults until the first layoutAt() call replaces them.
     */
    private int cols = 1, cardW = CARD_MIN_W, thumbH = 78, cardH = 124, originX;

    /**
     * One layout pass for the content width the view measured: the only place columns and card size are
     * derived. Returns the content height.
     */
    private int layoutAt(int width) {
        avail = width;
        int avail = usableW();
        if (list) {
            cols = 1;
            cardW = avail;
            thumbH = ROW_H - 6;
            cardH = ROW_H;
            originX = view.contentX();
            return contentH();
        }
        // Start from the column count nearest to the preferred width, counting one gutter per
        // card. For example, avail 500 gives round(510 / 166) = 3 columns and widthFor(3) = (500 -
        // 20) / 3 = 160.
        cols = Math.max(1, Math.round((avail + GAP) / (float) (CARD_PREF_W + GAP)));
        while (cols > 1 && widthFor(cols) < CARD_MIN_W) cols--;          // too narrow after the gutters: drop a column
        while (widthFor(cols + 1) >= CARD_MIN_W && widthFor(cols) > CARD_MAX_W) cols++; // room for another: add one
        // Cards are capped at CARD_MAX_W even when only one column fits. Any leftover width is
        // split evenly on both sides by originX.
        cardW = Math.min(CARD_MAX_W, widthFor(cols));
        thumbH = Math.round(cardW * THUMB_ASPECT);
        cardH = thumbH + TEXT_H;
        int rowW = cols * cardW + (cols - 1) * GAP;
        // rowW can fall short of avail because of the width cap and the integer division in
        // widthFor(). Half the slack goes on the left.
        originX = view.contentX() + Math.max(0, (avail - rowW) / 2);   // centre the row of cards
        return contentH();
    }

    private int widthFor(int n) {
        return (usableW() - (n - 1) * GAP) / n;
    }

    /** Replace the source rows. Any client sort re-applies. */
    public void setItems(List<Listing> items) {
        // A null list is treated as empty, so later size and get calls need no null checks.
        source = items == null ? List.of() : items;
        resort();
    }

    /** The rows in drawn order. */
    public List<Listing> items() {
        return items;
    }

    /**
     * This is a ceiling division. For example, 7 items in 3 columns make 3 rows.
     */
    private int rows() {
        return (items.size() + cols - 1) / cols;
    }

    private int contentH() {
        int r = rows();
        // No rows means no content height and no trailing gap.
        return r == 0 ? 0 : r * cardH + (r - 1) * gap();
    }

    private void clampScroll() {
        // the view runs the layout and clamps its offset to the resulting content height
        view.layout(this::layoutAt);
    }

    private int scroll() {
        return view.offset();
    }

    /** True when the scroll is at/near the bottom so the next page of listings should be fetched. */
    public boolean nearBottom() {
        // The next page is requested once the offset is within one card height of the end. An
        // empty grid never reports this.
        return !items.isEmpty() && scroll() >= Math.max(0, view.maxOffset() - cardH);
    }

    /** A page size for this viewport: the rows that fit plus one, in whole rows, clamped to 24..96. */
    public int pageSize() {
        // Before setGeometry() or a layout pass, there is nothing to measure, so the lower bound
        // is used.
        if (h <= 0 || cardH <= 0) return 24;
        // This is a ceiling division. For example, h 300, cardH 124 and gap 10 give (300 + 133) /
        // 134 = 3 rows; with 3 columns that is (3 + 1) * 3 = 12, which is then raised to 24.
        int rowsOnScreen = (h + cardH + gap() - 1) / (cardH + gap());
        return Math.max(24, Math.min(96, (rowsOnScreen + 1) * cols));
    }

    /** Scroll by a wheel amount. Returns whether the view consumed it. */
    public boolean scrollBy(double amt) {
        return view.wheel(amt);
    }

    public boolean isInside(double mx, double my) {
        return Draw.over(mx, my, x, y, w, h);
    }

    private int cardX(int col) {
        // In list mode cols is 1, so col is always 0 and the gap term drops out.
        return originX + col * (cardW + gap());
    }

    private int cardY(int row) {
        return view.top(row * (cardH + gap()));
    }

    /** The card under (mx,my), or null. */
    public Listing clickedCard(double mx, double my) {
        if (!view.inside(mx, my) || view.onBar(mx, my)) return null;
        for (int idx = firstVisible(); idx < items.size(); idx++) {
            int cy = cardY(idx / cols);
            // The check is against the widget's bottom edge, y + h.
            if (cy > y + h) break;          // rows are sorted top-down: nothing later can contain the point
            int cx = cardX(idx % cols);
            if (mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH) return items.get(idx);
        }
        return null;
    }

    /** Index of the first card in the row at the top of the view. */
    private int firstVisible() {
        // PAD is subtracted so the top inset does not count as a scrolled row. The result is
        // always a multiple of cols, so it is the first card of a row.
        return Math.max(0, Math.max(0, scroll() - PAD) / (cardH + gap()) * cols);
    }

    /** Last index that could still be on screen. */
    private int lastVisible() {
        // With no items this returns -1, which makes lookaheadEnd 0 in render(), so neither loop
        // there runs.
        int lastRow = Math.max(0, (scroll() + h - PAD) / (cardH + gap()));
        return Math.min(items.size() - 1, (lastRow + 1) * cols - 1);
    }

    /** The first card URL, or the preview URL when there are none. */
    private static String primaryUrl(Listing item) {
        List<String> urls = item.cardUrls();
        return urls == null || urls.isEmpty() ? item.previewUrl : urls.get(0);
    }

    public void render(Gfx ctx, Font font, int mouseX, int mouseY) {
        // A new frame begins before any thumbnail is requested below.
        ThumbnailCache.beginFrame();
        // The font is stored every frame, and headerClick() returns null until the first render.
        this.font = font; // captured for headerClick(), which runs outside render()
        if (list) drawHeader(ctx, font, mouseX, mouseY);
        // Protect the visible cards plus the look-ahead rows in the thumbnail cache.
        int lastVisible = lastVisible();
        // This end index covers the visible cards plus LOOKAHEAD_ROWS more rows, and never goes
        // past the list.
        int lookaheadEnd = Math.min(items.size(), lastVisible + 1 + LOOKAHEAD_ROWS * cols);
        List<String> nearby = new java.util.ArrayList<>();
        // The protected set holds one URL per card, the first photo. Cards without any URL are
        // skipped.
        for (int idx = firstVisible(); idx < lookaheadEnd; idx++) {
            String url = primaryUrl(items.get(idx));
            if (url != null) nearby.add(url);
        }
        ThumbnailCache.setProtected(nearby);
        view.clip(ctx);

        // Prioritize the hovered card's photos only when the mouse moved onto a card not yet prefetched.
        boolean mouseMoved = mouseX != lastMouseX || mouseY != lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // clickedCard() already checks the scroll view, but hit-testing is skipped entirely when
        // the mouse is outside the widget.
        Listing hovered = isInside(mouseX, mouseY) ? clickedCard(mouseX, mouseY) : null;
        if (hovered != null && mouseMoved && !hovered.slug.equals(preloadedSlug)) {
            preloadedSlug = hovered.slug;
            ThumbnailCache.prioritize(hovered.cardUrls());
        } else if (hovered == null) {
            // Leaving all cards forgets the last prefetch, so hovering the same card again
            // prioritizes its photos again.
            preloadedSlug = null;
        }
        for (int idx = firstVisible(); idx < items.size(); idx++) {
            int cy = cardY(idx / cols);
            if (cy > y + h) break;                     // top-down: nothing later is on screen either
            if (cy + cardH < y) continue;              // scrolled above the clip
            Listing item = items.get(idx);
            // A draw failure costs this one card, never the screen.
            try {
                drawCard(ctx, font, item, cardX(idx % cols), cy, mouseX, item == hovered);
            } catch (Throwable t) {
                // Logged once per slug, not per frame.
                if (LOGGED_DRAW_ERROR.add(item.slug)) Buildprint.LOGGER.error(
                        "BuildPrint: failed to draw marketplace card for {} (idx={})", item.slug, idx, t);
                // The fill uses the same x the failed draw was given, so it lands exactly on that
                // card.
                int bx = cardX(idx % cols);
                ctx.fill(bx, cy, bx + cardW, cy + cardH, CARD_BG); // cover what the failed draw left behind
            }
        }
        view.unclip(ctx);

        // Prefetch the look-ahead rows below the last on-screen one.
        final int firstPrefetched = lastVisible + 1;
        // Each call requests the thumbnail, so it starts loading before those rows scroll into
        // view. The return value is not used.
        for (int idx = firstPrefetched; idx < lookaheadEnd; idx++) {
            ThumbnailCache.get(primaryUrl(items.get(idx)));
        }
        view.renderBar(ctx, mouseX, mouseY);
    }

    /** Heart + likes, then download + compact downloads. Returns the consumed width. */
    public static int stats(Gfx ctx, Font font, int likes, int downloads, int x, int y, int color, boolean shadow) {
        int cx = drawStat(ctx, font, Icons.HEART, String.valueOf(likes), x, y, color, shadow);
        cx = drawStat(ctx, font, Icons.DOWNLOAD, compact(downloads), cx + 8, y, color, shadow);
        return cx - x;
    }

    /** One stat: the icon at {@code x} scaled to 3/4, the value from {@code x + 14}. A null Gfx only measures.
     *  Returns the next x. */
    private static int drawStat(Gfx g, Font font, Icons.Icon icon, String value, int x, int y, int color, boolean shadow) {
        if (g != null) {
            g.pose().pushMatrix();
            g.pose().translate(x, y - 2);
            // The icon is drawn at 3/4 scale. With the icon slot 9 px wide and a 5 px gap, the
            // value starts 14 px after x.
            g.pose().scale(9f / 12f, 9f / 12f);
            icon.draw(g, 0, 0);
            g.pose().popMatrix();
            g.text(font, value, x + 9 + 5, y, color, shadow);
        }
        // The width is computed even when g is null, which lets callers measure without drawing.
        return x + 9 + 5 + font.width(value);
    }

    /** List view geometry. The title is the only flexible column; the author column drops out when the title
     *  can't keep {@link #TITLE_MIN} beside it. */
    private record Columns(int titleX, int titleR, int authorX, int likesR, int downloadsR) {
        boolean author() { return authorX >= 0; }
    }

    private Columns columns(int cx) {
        // picture, gap, then the title; the stats columns are laid out from the right
        int titleX = cx + 3 + ROW_PIC_W + 6;
        int titleR = cx + cardW - 6;
        int downloadsR = titleR;
        int likesR = downloadsR - DL_W - COL_GAP;
        int authorX = -1;
        // Author sits between the title and the likes column when the title keeps its minimum width.
        int right = likesR - LIKES_W - COL_GAP;
        // For example, cardW 400 at cx 0 gives titleX 69, likesR 330 and right 274. Then 274 - 96
        // - 8 - 69 = 101 ≥ 90, so the author column is kept at 178 and the title spans 69 to 170.
        if (right - AUTHOR_W - COL_GAP - titleX >= TITLE_MIN) {
            authorX = right - AUTHOR_W;
            right = authorX - COL_GAP;
        }
        titleR = right;
        return new Columns(titleX, titleR, authorX, likesR, downloadsR);
    }

    /** Draw the sortable header band: title / author left-aligned, likes / downloads right-aligned over their stats. */
    private void drawHeader(Gfx g, Font font, int mouseX, int mouseY) {
        Look l = look != null ? look : KitFrame.look();
        Columns c = columns(view.contentX());
        // The columns are rebuilt every frame from the current content width, so the header always
        // matches the rows.
        header.clear();
        header.set(shownSort(), clientSort != null && clientAscending);
        header.column("title", Component.translatable("buildprint.market.col.title"), c.titleX(), c.titleR() - c.titleX(), false, false);
        if (c.author()) header.column("author", Component.translatable("buildprint.market.col.author"), c.authorX(), AUTHOR_W, false, false);
        header.column("likes", Component.translatable("buildprint.market.col.likes"), c.likesR() - LIKES_W, LIKES_W, true, true);
        header.column("downloads", Component.translatable("buildprint.market.col.downloads"), c.downloadsR() - DL_W, DL_W, true, true);
        header.render(g, font, l, y + 2, mouseX, mouseY);
        // The rule sits just under the header text, which is drawn at y + 2.
        KitFrame.rule(g, l, view.contentX(), y + 12 + 2, view.contentWidth());
    }

    /** One row: picture left, a flexible trimmed title, then author / likes / downloads, themed like the cards. */
    private void drawRow(Gfx g, Font font, Listing item, int x0, int y0, boolean hovered) {
        if (look != null) {
            KitFrame.plate(g, look, x0, y0, cardW, cardH, hovered, false);
        } else {
            g.fill(x0, y0, x0 + cardW, y0 + cardH, hovered ? CARD_HOVER : CARD_BG);
        }
        int fg = look != null ? KitFrame.plateText(look, hovered, false) : 0xFFE6E8EA;
        // The dim colour keeps the ink's RGB and replaces its alpha with 0xB0.
        int dimColor = look != null ? (fg & 0x00FFFFFF) | 0xB0000000 : 0xFF8A9199;
        boolean shadow = look == null || !KitFrame.house(look) || House.SHADOW || hovered;

        // picture band, inset 3px on every edge
        int px = x0 + 3, py = y0 + 3, pw = ROW_PIC_W, ph = cardH - 6;
        String url = primaryUrl(item);
        Identifier tex = url == null ? null : ThumbnailCache.get(url);
        if (tex != null) GuiSprites.textureScaled(g, tex, px, py, pw, ph, 0, 0, 1, 1, 1, 1);
        else g.fill(px, py, px + pw, py + ph, THUMB_EMPTY);

        Columns c = columns(x0);
        // This centres one 8 px text line in the row.
        int ty = y0 + (cardH - 8) / 2;            // single centered line
        String title = MarketplaceText.sanitize(titleOf(item));
        // The title always keeps at least 10 px to trim into.
        g.text(font, Text.trim(font, title, Math.max(10, c.titleR() - c.titleX())), c.titleX(), ty, fg, shadow);
        if (c.author() && item.author != null && !item.author.isBlank())
            g.text(font, Text.trim(font, MarketplaceText.sanitize(item.author), AUTHOR_W), c.authorX(), ty, dimColor, shadow);
        String likes = String.valueOf(item.likes), downloads = compact(item.downloads);
        // The start x is chosen so the icon, gap and value end exactly at the column's right edge.
        drawStat(g, font, Icons.HEART, likes, c.likesR() - 9 - 5 - font.width(likes), ty, dimColor, shadow);
        drawStat(g, font, Icons.DOWNLOAD, downloads, c.downloadsR() - 9 - 5 - font.width(downloads), ty, dimColor, shadow);
        if (look == null) Draw.outline(g, x0, y0, cardW, cardH, hovered ? 0xFF5B8CC7 : CARD_BORDER);
    }

    /** One card: the image area (on hover, mouse X picks the photo, with a dot per photo), then the title,
     *  author and stats. */
    private void drawCard(Gfx g, Font font, Listing item, int cx, int cy, int mouseX, boolean hovered) {
        if (list) { drawRow(g, font, item, cx, cy, hovered); return; }   // single-column row view
        if (look != null) {
            KitFrame.plate(g, look, cx, cy, cardW, cardH, hovered, false);
        } else {
            g.fill(cx, cy, cx + cardW, cy + cardH, hovered ? CARD_HOVER : CARD_BG);
        }
        int fg = look != null ? KitFrame.plateText(look, hovered, false) : 0xFFE6E8EA;
        int dimColor = look != null ? (fg & 0x00FFFFFF) | 0xB0000000 : 0xFF8A9199;
        boolean shadow = look == null || !KitFrame.house(look) || House.SHADOW || hovered;
        List<String> urls = item.cardUrls();

        // photo to show: hovered → the slide under the cursor; otherwise the first
        String url = urls == null || urls.isEmpty() ? item.previewUrl : urls.get(0);
        int active = 0;
        if (hovered && urls != null && urls.size() > 1) {
            // The card's width is split into equal slices, one per photo. With cardW 156, 3 photos
            // and the mouse 100 px in, 100 / 156 * 3 = 1.92 gives slide 1.
            active = (int) (((double) (mouseX - cx) / cardW) * urls.size());
            active = Math.max(0, Math.min(urls.size() - 1, active));
            url = urls.get(active);
        }

        // The themed plate has a wider rim, so the photo is inset more.
        int inset = look != null ? 3 : 1;
        int ix0 = cx + inset, iy0 = cy + inset;
        // The photo's bottom is thumbH below the card top with no inset, so the text strip always
        // starts at the same height.
        int ix1 = cx + cardW - inset, iy1 = cy + thumbH;
        Identifier tex = url == null ? null : ThumbnailCache.get(url);
        // This only applies while a slide other than the first is hovered and not yet loaded. The
        // first photo stands in, so the card does not blank out.
        if (tex == null && active != 0 && urls != null && !urls.isEmpty()) tex = ThumbnailCache.get(urls.get(0)); // first photo while the hovered slide loads
        if (tex != null) GuiSprites.textureScaled(g, tex, ix0, iy0, ix1 - ix0, iy1 - iy0, 0, 0, 1, 1, 1, 1);
        else g.fill(ix0, iy0, ix1, iy1, THUMB_EMPTY);
        // "picked" badge over the photo's bottom-left
        if (item.picked) pickedBadge(g, font, ix0 + 3, iy1 - 14, 0, true);

        // one dot per photo, centered at the image's bottom; the shown one is lit
        if (hovered && urls != null && urls.size() > 1) {
            int n = urls.size();
            int total = n * DOT + (n - 1) * DOT_GAP;
            // For example, 3 photos take 3 * 4 + 2 * 3 = 18 px, centred on the card.
            int dx = cx + (cardW - total) / 2, dy = iy1 - DOT - 3;
            for (int i = 0; i < n; i++) {
                g.fill(dx, dy, dx + DOT, dy + DOT, i == active ? DOT_ON : DOT_OFF);
                dx += DOT + DOT_GAP;
            }
        }

        // The title, author and stats lines sit 5, 16 and 29 px below the photo, inside the TEXT_H
        // strip.
        int ty = cy + thumbH + 5;
        String title = MarketplaceText.sanitize(item.title == null || item.title.isBlank() ? item.slug : item.title);
        g.text(font, Text.trim(font, title, cardW - 10), cx + 5, ty, fg, shadow);
        ty += 11;
        if (item.author != null && !item.author.isBlank())
            g.text(font, Text.trim(font, MarketplaceText.sanitize(item.author), cardW - 10), cx + 5, ty, dimColor, shadow);
        ty += 13;
        stats(g, font, item.likes, item.downloads, cx + 5, ty, dimColor, shadow);
        if (look == null) Draw.outline(g, cx, cy, cardW, cardH, hovered ? 0xFF5B8CC7 : CARD_BORDER); // rim over the plate
    }

    /**
     * The "picked" badge: star + the translated word, drawn at ({@code x},{@code y}). A {@code textColor} of 0
     * draws it in gold on its own dark plate; any other colour draws the word in that colour without the plate.
     * Returns the badge width.
     */
    public static int pickedBadge(Gfx ctx, Font font, int x, int y, int textColor, boolean shadow) {
        String word = Component.translatable("buildprint.market.picked").getString();
        boolean plate = textColor == 0;
        // The width is the 3 px lead, the 9 px star, a gap, the word and a 3 px tail. The word
        // starts at x + 14.
        int w = 9 + 5 + font.width(word) + 3;
        int h = 11;
        if (plate) ctx.fill(x, y, x + w, y + h, 0xC0101010); // legibility over arbitrary thumbnails
        IconDraw.draw(ctx, "star", PICKED_GOLD, x + 3, y + 1, 9, 0xFF000000);
        // The plated badge always casts a shadow, whatever the caller passes.
        ctx.text(font, word, x + 3 + 9 + 2, y + 2, plate ? PICKED_GOLD : textColor, plate || shadow);
        return w;
    }

    /** The picked badge's gold. */
    private static final int PICKED_GOLD = 0xFFE8B931;

    /** Compact count for the stat icons: 1234 -> "1.2k", 123456 -> "123k". */
    private static String compact(int n) {
        if (n < 1000) return Integer.toString(n);
        if (n < 100_000) return String.format(java.util.Locale.ROOT, "%.1fk", n / 1000.0);
        // Integer division truncates. For example, 123456 gives "123k" and 1999999 gives "1999k".
        // Negative counts are returned unchanged by the first branch.
        return (n / 1000) + "k";
    }

    /**
     * Start a scrollbar drag. Returns true if the click grabbed the scrollbar; while held, the owning screen
     * routes drags and the release to {@link #scrollDragTo} / {@link #endScrollDrag}.
     */
    public boolean startScrollDrag(double mx, double my) {
        return view.mouseClicked(mx, my);
    }

    public void scrollDragTo(double my) {
        view.mouseDragged(my);
    }

    public void endScrollDrag() {
        view.mouseReleased();
    }

    /** True while the scrollbar is being dragged. */
    public boolean isDraggingScroll() {
        return view.dragging();
    }
}
