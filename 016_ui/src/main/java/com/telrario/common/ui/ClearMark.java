package com.telrario.common.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

/**
 * The clear cross at the right end of a text field. It is shown only while the
 * field has text, and clicking it empties the field.
 *
 * <p>The mark is drawn in code, from {@link Glyphs}. Its hit area is the drawn
 * mark with {@link #HIT_PAD} to spare on every side.
 */
public final class ClearMark {

    /** Pixels of slack about the mark for the hit test: a tight cross is missed. */
    private static final int HIT_PAD = 3;

    private ClearMark() {}

    /** Left edge of the mark: a 6-pixel inset from the field's right edge, less the mark's width. */
    private static int placeMarkX(final EditBox box) {
        // The mark is 9 pixels square. A field at x 100 and width 150 puts its left edge at 100 +
        // 150 - 6 - 9 = 235.
        return box.getX() + box.getWidth() - 6 - 9;
    }

    /** Top edge of the mark, centred vertically in the field. */
    private static int placeMarkY(final EditBox box) {
        // An odd leftover rounds down: a field 20 high gives (20 - 9) / 2 = 5 pixels above the
        // mark and 6 below.
        return box.getY() + (box.getHeight() - 9) / 2;
    }

    /**
     * Whether (mx, my) is on the mark. A field with nothing in it has no mark
     * to be on.
     */
    public static boolean over(final EditBox box, final double mx, final double my) {
        if (box.getValue().isEmpty()) return false;
        // With HIT_PAD 3 the hit area is 15 pixels square, starting 3 left of and above the drawn
        // mark.
        return Draw.over(mx, my, placeMarkX(box) - HIT_PAD, placeMarkY(box) - HIT_PAD,
                9 + 2 * HIT_PAD, 9 + 2 * HIT_PAD);
    }

    /** Draws the mark, and only while there is text to clear. */
    public static void draw(final Gfx ctx, final EditBox box, final int mx, final int my) {
        if (box.getValue().isEmpty()) return;

        // The hover colour follows over(), so the cross brightens anywhere in the padded hit area,
        // not only on its strokes.
        final int color = over(box, mx, my) ? 0xFFE6E8EA : 0xFF6E767E;
        Glyphs.draw(ctx, Glyphs.CROSS, placeMarkX(box), placeMarkY(box), color);
    }

    /**
     * If the click is on the mark, clears the field in place and gives it focus.
     *
     * @return whether the click was taken
     */
    public static boolean click(final Screen screen, final EditBox box,
                                final double mx, final double my) {
        if (!over(box, mx, my)) return false;
        box.setValue("");
        // Focus is set on both the screen and the field, so the emptied field is the one keys go
        // to next.
        screen.setFocused(box);
        box.setFocused(true);
        return true;
    }

    // ─── Deprecated overloads for GuiGraphicsExtractor callers ────────────────

    /** @deprecated Use the {@link Gfx} overload. */
    @Deprecated
    public static void draw(final GuiGraphicsExtractor ctx, final EditBox box,
                            final int mx, final int my) {
        draw(ExtractorGfx.of(ctx), box, mx, my);
    }
}
