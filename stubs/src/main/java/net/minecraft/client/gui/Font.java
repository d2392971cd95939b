// Stand-in for the game's font: a fixed-width measure (6 pixels a character, 9 a line); nothing is rasterized.
package net.minecraft.client.gui;

import net.minecraft.network.chat.FormattedText;

/**
 * Measures every code point as 6 pixels wide, with 9-pixel lines, and splits or trims text by that
 * fixed width, where the game's font uses each glyph's own width.
 */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * 6; }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(net.minecraft.util.FormattedCharSequence text) { return width(net.minecraft.util.FormattedCharSequence.plain(text)); }

    /** The text broken into lines no wider than maxWidth: at spaces where it can, at '\n', and inside a word too long for a line. */
    public java.util.List<net.minecraft.util.FormattedCharSequence> split(FormattedText text, int maxWidth) {
        java.util.List<int[]> chars = new java.util.ArrayList<>();
        java.util.List<net.minecraft.network.chat.Style> styles = new java.util.ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> {
                chars.add(new int[] {cp});
                styles.add(style);
            });
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        int per = Math.max(1, maxWidth / 6);
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            int end = start, lastSpace = -1;
            while (end < chars.size() && chars.get(end)[0] != '\n' && end - start < per) {
                if (chars.get(end)[0] == ' ') lastSpace = end;
                end++;
            }
            int next;
            if (end < chars.size() && chars.get(end)[0] == '\n') next = end + 1;
            else if (end < chars.size() && chars.get(end)[0] == ' ') next = end + 1;
            else if (end < chars.size() && lastSpace > start) { end = lastSpace; next = lastSpace + 1; }
            else next = end;
            java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
            for (int i = start; i < end; i++) parts.add(net.minecraft.util.FormattedCharSequence.forward(Character.toString(chars.get(i)[0]), styles.get(i)));
            lines.add(net.minecraft.util.FormattedCharSequence.composite(parts));
            if (next >= chars.size() && !(next == chars.size() && end < chars.size() && chars.get(end)[0] == '\n')) break;
            start = next;
        }
        return lines;
    }

    /** The longest prefix of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int n = Math.max(0, Math.min(text.length(), maxWidth / 6));
        return text.substring(0, n);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
