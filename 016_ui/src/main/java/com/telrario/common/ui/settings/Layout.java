package com.telrario.common.ui.settings;

/**
 * The settings screen's layout: every band's rectangle, computed once from
 * the screen size, the look and the nav tab label widths.
 * <ul>
 *   <li>{@link #compact} — narrow content, or tabs too tight to leave the
 *       describe panel its room; the nav then shrinks to its labels.</li>
 *   <li>{@link #sideTabs} — a vertical rail of side tabs; never under the
 *       house look, and only where every tab gets enough height.</li>
 *   <li>The describe panel — under the nav tabs in the wide layout, docked
 *       at the list's foot when compact, or folded away
 *       ({@link #describeAsTip}) when there's no room for it.</li>
 * </ul>
 */
final class Layout {
    // === Shared metrics =====================================================
    /** Framing pad. */
    static final int PAD = 4;
    /** Caption band height. */
    static final int CAPTION_H = 18;
    /** One wrapped line of describe text. */
    static final int LINE = 10;
    /** Control row height; also caps a nav tab's height. */
    static final int BUTTON_H = 20;
    static final int GAP = 4;
    static final int BOTTOM_PAD = 6;
    /** Height the wide layout keeps for the describe panel under the nav tabs. */
    private static final int DESCRIBE_MIN = 90;

    /** Content width below which the layout is compact; above it the nav gets
     *  its 3/10 share. */
    private static final int WIDE_MIN_W = 520;
    /** Horizontal padding a compact nav tab leaves around its label. */
    static final int NAME_PAD = 16;
    static final int SIDE_TAB_MIN = 18;

    // === Flags =============================================================
    final boolean house;
    /** Narrow content, or tabs too tight beside the describe panel. */
    final boolean compact;
    /** Tabs as a vertical side rail; never under the house look. */
    final boolean sideTabs;

    // === The body's frame ==================================================
    final int navStep, navH, contentW, titleRight;
    final int navX, navW;
    final int searchX, searchY, searchW, searchH;
    final int panelX, panelY, panelW, panelH;
    final int footerX, footerY, footerW;

    // === Derived inside the panel ==========================================
    int navY(int row) { return panelY + 24 + row * navStep; }
    int[] tab(int row) { return new int[]{navX, navY(row), navW, navH}; }

    /** Left edge and top of the setting rows; the top sits below the header rows. */
    final int listX, listY;
    final boolean describeAsTip;
    /** Top of the rows area, above the header rows. */
    final int stickyY;

    final int listW, listBottom, describeX, describeY, describeW, describeH;

    Layout(int width, int height, boolean house, int[] tabNameWidths,
           boolean hasScroll, int headerExtraH) {
        this.house = house;
        int tabCount = tabNameWidths.length;
        // A centred content column, at most 640 wide; the footer spans it.
        contentW = Math.min(640, width - 20);
        navX = (width - contentW) / 2;
        footerX = navX;
        footerW = contentW;
        footerY = height - 26;
        panelY = 24;
        // The panel stays at least 40 tall, even on very short screens.
        panelH = Math.max(40, footerY - 6 - panelY);
        titleRight = this.navX + contentW;
        // Room for the tabs in the wide layout, with the describe panel kept
        // below them.
        int wideRoom = panelH - 24 - DESCRIBE_MIN;
        // For example, wideRoom 186 lets 6 tabs take 28-px steps (168). Eight tabs (224) would not
        // fit, so they get min(22, 23) = 22. The house look always takes the second branch.
        int wideStep = !house && tabCount * 28 <= wideRoom ? 28
            : Math.min(22, wideRoom / Math.max(1, tabCount));
        this.compact = contentW < WIDE_MIN_W || wideStep < 17;
        int navRoom = compact ? panelH - 24 : wideRoom;
        // Math.max(1, …) keeps an empty tab list from dividing by zero.
        int fit = navRoom / Math.max(1, tabCount);
        // Side rail only where each tab gets at least 19 px.
        this.sideTabs = !house && fit >= 19;
        if (sideTabs) {
            // Up to 28 px a step, tabs one pixel apart.
            navStep = Math.min(28, fit);
            navH = navStep - 1;
        } else {
            // A step of 12..22 px; tabs no taller than a button.
            navStep = Math.max(12, Math.min(22, fit));
            navH = Math.min(BUTTON_H, navStep - 1);
        }
        // Compact: the widest label plus padding, at most a quarter of the
        // content. Wide: the 3/10 share, clamped to 90..180.
        if (compact) {
            int longest = 0;
            for (int tabNameWidth : tabNameWidths) longest = Math.max(longest, tabNameWidth);
            int pad = sideTabs ? NAME_PAD + 6 : NAME_PAD;
            // The floor of 80 wins over the quarter cap once contentW is under 320. For example,
            // contentW 400 and longest 70 give 86.
            this.navW = Math.max(80, Math.min(contentW / 4, longest + pad));
        } else {
            this.navW = Math.max(90, Math.min(180, contentW * 3 / 10));
        }
        // The search box heads the nav column.
        this.searchX = navX;
        this.searchY = panelY;
        this.searchW = navW;
        this.searchH = 18;
        // This leaves a 6 px gutter between nav and panel; panelW takes the rest of the column.
        this.panelX = navX + navW + 6;
        this.panelW = contentW - navW - 6;
        int rowsX;
        int contentTop;
        int rowsW;
        int rowsBottom;
        if (house) {
            rowsX = panelX + 10;
            contentTop = panelY + 6;
            rowsW = panelW - 20;
            rowsBottom = panelY + panelH - 4;
        } else {
            // Bare rows leave room for the scroll bar when the list scrolls.
            rowsX = panelX + 12;
            contentTop = panelY + 9;
            rowsW = panelW - 24 - (hasScroll ? 18 : 0);
            rowsBottom = panelY + panelH - 8;
        }
        int dx;
        int dy;
        int dw;
        int dh;
        if (!compact) {
            // Wide: the describe panel fills the nav column below the tabs.
            dx = navX;
            // The wide describe panel starts PAD below the last tab's step and runs to the panel
            // foot.
            dy = navY(tabCount) + PAD;
            dw = navW;
            dh = panelY + panelH - dy;
        } else {
            // Compact: the describe panel docks at the list's foot, four
            // lines on a tall list, else three.
            int lines = rowsBottom - contentTop >= 240 ? 4 : 3;
            // Four lines give 47 px and three give 37, so both pass the 34 px floor below.
            dh = lines * LINE + 7;
            dx = rowsX;
            dw = panelW - 2 * (rowsX - panelX);
            dy = rowsBottom - dh;
            // The rows end 2 px above the docked panel.
            rowsBottom = dy - 2;
        }
        // Too short a panel, or a compact list left too short, and the
        // description is shown as a tip instead.
        this.describeAsTip = dh < 34
            || compact && rowsBottom - contentTop - headerExtraH < 60;
        if (describeAsTip) {
            // The list takes back the docked panel's room.
            if (compact) rowsBottom += dh + 2;
            // describeX, describeY and describeW are still set, so callers must test describeAsTip
            // or describeH.
            dh = 0;
        }
        this.listX = rowsX;
        this.stickyY = contentTop;
        this.listY = contentTop + headerExtraH;
        this.listW = rowsW;
        this.listBottom = rowsBottom;
        this.describeX = dx;
        this.describeY = dy;
        this.describeW = dw;
        this.describeH = dh;
    }

    int listH() { return listBottom - listY; }

    /** The describe panel sits under the nav tabs in the wide layout. */
    boolean describeInNav() { return !compact; }
    /** The control column's width, clamped to 90..150. */
    int controlW() { return Math.max(90, Math.min(150, listW * 2 / 5)); }
    /**
     * Unlike trackX, this is not offset by listX; it sits 20 px in from the rows' right end.
     */
    int resetX() { return listW - 20; }
    int controlX() { return resetX() - PAD - controlW(); }
    int textW(Setting s) {
        // Wide kinds run up to the reset column; the rest stop before the control.
        return s.kind.wide() ? resetX() - 8 : controlX() - 8;
    }
    /**
     * This places a 14 px track 8 px in from the panel's right edge, in screen coordinates.
     */
    int trackX() { return panelX + panelW - 8 - 14; }
}
