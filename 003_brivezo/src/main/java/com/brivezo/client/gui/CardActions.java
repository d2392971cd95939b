package com.brivezo.client.gui;

/**
 * Action-row geometry inside a card: stacked rows when the card is tall enough, otherwise a single
 * row on the card floor.
 */
record CardActions(boolean oneRow, int top) {
    /** Button height shared by every row. */
    static final int BUTTON_H = 20;

    /** Vertical gap between rows. */
    static final int GAP = 3;

    /** Height that must remain above the stacked rows. */
    private static final int FACTS = 32;

    /** Lay the rows out inside {@code [cardTop, cardBottom]}; one row when three stacked rows do not fit. */
    static CardActions of(int cardTop, int cardBottom) {
        // 20 + 3 + 20 + 3 + 20 = 66.
        int threeRows = 2 * (BUTTON_H + GAP) + BUTTON_H;
        // Stacking needs a card at least 66 + 32 = 98 tall.
        if (cardBottom - cardTop >= threeRows + FACTS) {
            return new CardActions(false, cardBottom - threeRows);
        }
        // The single row sits on the card floor, never above the card top.
        return new CardActions(true, Math.max(cardTop, cardBottom - BUTTON_H));
    }
}
