/*
 * Text helpers for GUI drawing that pick a drop shadow from colour brightness, cut strings to a
 * pixel width with an ellipsis, and wrap text into lines. The plain and bold trims measure
 * differently, and the wrapping forms differ in how they treat newlines and overlong words. The
 * GuiGraphicsExtractor overloads only wrap the extractor in a Gfx and call the Gfx forms.
 */
package com.telrario.common.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class Text {
    public static final String ELLIPSIS = "\u2026";

    private Text() {}


    /**
     * Only bright colours get a shadow. TEXT_DIM has luma 143, so it gets one, while a colour
     * under 128 does not.
     */
    public static boolean shadow(int colour) {
        return luma(colour) >= 128;
    }

    /**
     * Weighted RGB brightness from 0 to 255 that ignores alpha. For 0xFF8A9199: (299*138 + 587*145
     * + 114*153) / 1000 = 143.
     */
    static int luma(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    public static void draw(Gfx g, Font font, String s, int x, int y, int colour) {
        g.text(font, s, x, y, colour, shadow(colour));
    }


    /**
     * Returns the empty string when not even the ellipsis fits in maxW.
     */
    public static String trim(Font font, String s, int maxW) {
        if (s == null || s.isEmpty()) return "";
        if (font.width(s) <= maxW) return s;
        int room = maxW - font.width(ELLIPSIS);
        if (room <= 0) return "";
        return font.plainSubstrByWidth(s, room) + ELLIPSIS;
    }

    /**
     * Binary search for the longest prefix whose bold width, ellipsis included, fits. Rounding mid
     * up keeps the loop moving when hi is lo+1.
     */
    public static String trimBold(Font font, String s, int maxW) {
        if (s == null || s.isEmpty()) return "";
        if (boldWidth(font, s) <= maxW) return s;

        // longest prefix that still fits with the ellipsis
        int lo = 0, hi = s.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (boldWidth(font, s.substring(0, mid) + ELLIPSIS) <= maxW) lo = mid;
            else hi = mid - 1;
        }
        return lo == 0 ? "" : s.substring(0, lo).stripTrailing() + ELLIPSIS;
    }

    public static int boldWidth(Font font, String s) {
        return font.width(Component.literal(s).withStyle(ChatFormatting.BOLD));
    }


    /**
     * Splitting on newlines with limit -1 keeps trailing empty paragraphs, and each paragraph
     * yields at least one line. So "a\n" gives two lines.
     */
    public static List<String> wrap(Font font, String s, int maxW) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate) <= maxW) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) out.add(line.toString());
                line.setLength(0);
                // hard-break words wider than a whole line
                while (font.width(word) > maxW && maxW > 0) {
                    String head = font.plainSubstrByWidth(word, maxW);
                    // If not even the first character fits, one character is taken anyway so the
                    // loop always makes progress.
                    if (head.isEmpty()) head = word.substring(0, 1);
                    out.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }

    /**
     * If the text overflows, the last kept line is shortened until it fits with an ellipsis.
     * maxLines must then be at least 1.
     */
    public static List<String> wrap(Font font, String s, int maxW, int maxLines) {
        List<String> lines = wrap(font, s, maxW);
        if (lines.size() <= maxLines) return lines;
        List<String> cut = new ArrayList<>(lines.subList(0, maxLines));
        String last = cut.get(maxLines - 1);
        while (!last.isEmpty() && font.width(last + ELLIPSIS) > maxW)
            last = last.substring(0, last.length() - 1);
        cut.set(maxLines - 1, last.stripTrailing() + ELLIPSIS);
        return cut;
    }

    /**
     * Treats the string as one paragraph without splitting on newlines. An overwide word is
     * shortened with an ellipsis instead of being broken, and an empty last line is dropped.
     */
    public static List<String> wrapWords(Font font, String s, int maxW, int maxLines) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            if (font.width(trial) <= maxW) {
                line.setLength(0);
                line.append(trial);
                continue;
            }
            if (!line.isEmpty()) out.add(line.toString());
            line.setLength(0);
            line.append(font.width(word) > maxW ? trim(font, word, maxW) : word);
        }
        if (!line.isEmpty()) out.add(line.toString());
        if (out.size() <= maxLines) return out;
        List<String> cut = new ArrayList<>(out.subList(0, maxLines));
        cut.set(maxLines - 1, withEllipsis(font, cut.get(maxLines - 1), maxW));
        return cut;
    }

    /**
     * Drops one character at a time until the line fits with the ellipsis. It can end as the bare
     * ellipsis even when that is wider than maxW.
     */
    public static String withEllipsis(Font font, String line, int maxW) {
        String cut = line;
        while (!cut.isEmpty() && font.width(cut + ELLIPSIS) > maxW)
            cut = cut.substring(0, cut.length() - 1);
        return cut.stripTrailing() + ELLIPSIS;
    }

    /**
     * With a null g it only measures. Either way it returns the y just below the last wrapped
     * line.
     */
    public static int paragraph(Gfx g, Font font, String s, int x, int y,
                                int maxW, int colour) {
        for (String line : wrap(font, s, maxW)) {
            if (g != null) draw(g, font, line, x, y, colour);
            y += lineStep(font);
        }
        return y;
    }

    /**
     * Font height plus one pixel of gap between lines.
     */
    public static int lineStep(Font font) { return font.lineHeight + 1; }


    /**
     * Integer halving, so text of odd width sits one pixel left of true centre.
     */
    public static void centred(Gfx g, Font font, String s, int cx, int y, int colour) {
        draw(g, font, s, cx - font.width(s) / 2, y, colour);
    }

    public static void right(Gfx g, Font font, String s, int right, int y, int colour) {
        draw(g, font, s, right - font.width(s), y, colour);
    }

    @Deprecated
    public static void draw(GuiGraphicsExtractor g, Font font, String s,
                            int x, int y, int colour) {
        draw(ExtractorGfx.of(g), font, s, x, y, colour);
    }

    @Deprecated
    public static int paragraph(GuiGraphicsExtractor g, Font font, String s, int x, int y,
                                int maxW, int colour) {
        return paragraph(ExtractorGfx.of(g), font, s, x, y, maxW, colour);
    }

    @Deprecated
    public static void centred(GuiGraphicsExtractor g, Font font, String s,
                               int cx, int y, int colour) {
        centred(ExtractorGfx.of(g), font, s, cx, y, colour);
    }

    @Deprecated
    public static void right(GuiGraphicsExtractor g, Font font, String s,
                             int right, int y, int colour) {
        right(ExtractorGfx.of(g), font, s, right, y, colour);
    }
}
