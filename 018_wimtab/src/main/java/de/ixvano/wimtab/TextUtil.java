/*
 * Turns config strings into styled chat components. gradient colours each code point by
 * interpolating between hex stops, legacy splits &-coded text into styled runs, and playtime
 * formats a minute count. TabManager uses them for the header, the footer and the score column.
 */
package de.ixvano.wimtab;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

final class TextUtil {

    private TextUtil() {}

    /** Renders {@code text} with a color gradient across its characters. */
    static Component gradient(String text, List<? extends String> hexColors, boolean bold) {
        MutableComponent out = Component.literal("");
        if (text.isEmpty()) return out;

        // '#' is stripped before parsing in base 16, so both accepted config forms parse the same
        // way.
        int[] stops = hexColors.isEmpty() ? new int[]{0xFFFFFF}
                : hexColors.stream().mapToInt(h -> Integer.parseInt(h.replace("#", ""), 16)).toArray();
        // Code points keep surrogate pairs together, so each visible character gets one colour.
        int[] cps = text.codePoints().toArray();

        for (int i = 0; i < cps.length; i++) {
            // t runs from 0 at the first character to 1 at the last. A single character uses 0 to
            // avoid dividing by zero.
            double t = cps.length == 1 ? 0 : (double) i / (cps.length - 1);
            Style style = Style.EMPTY.withColor(TextColor.fromRgb(colorAt(stops, t))).withBold(bold);
            out.append(Component.literal(new String(cps, i, 1)).withStyle(style));
        }
        return out;
    }

    /** Linear interpolation across the stop list for t in [0,1]. */
    private static int colorAt(int[] stops, double t) {
        if (stops.length == 1) return stops[0];
        double pos = t * (stops.length - 1);
        // With three stops and t = 0.75, pos is 1.5, idx is 1 and frac is 0.5, which gives the
        // midpoint of stops 1 and 2. At t = 1, pos is 2, idx is clamped to 1 and frac is 1, which
        // gives exactly the last stop.
        int idx = Math.min((int) pos, stops.length - 2);
        double frac = pos - idx;
        int from = stops[idx], to = stops[idx + 1];
        // Each channel is interpolated separately and rounded.
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * frac);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * frac);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * frac);
        return (r << 16) | (g << 8) | b;
    }

    /** Parses &-styled text ({@code &7} colors, {@code &l} bold, ...) into a component. */
    static MutableComponent legacy(String text) {
        MutableComponent out = Component.literal("");
        Style style = Style.EMPTY;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            ChatFormatting format;
            // Only '&' followed by a known code is consumed. Any other '&', including a trailing
            // one, stays as text.
            if (c == '&' && i + 1 < text.length()
                    && (format = ChatFormatting.getByCode(Character.toLowerCase(text.charAt(i + 1)))) != null) {
                // Pending text is flushed with the style in effect before this code.
                if (!buf.isEmpty()) {
                    out.append(Component.literal(buf.toString()).withStyle(style));
                    buf.setLength(0);
                }
                // A colour code replaces the whole style and so drops bold. Format codes add to
                // the current style.
                if (format == ChatFormatting.RESET) style = Style.EMPTY;
                else if (format.ordinal() <= ChatFormatting.WHITE.ordinal()) style = Style.EMPTY.withColor(format);
                else style = style.applyFormat(format);
                // Skips the code character.
                i++;
            } else {
                buf.append(c);
            }
        }
        if (!buf.isEmpty()) out.append(Component.literal(buf.toString()).withStyle(style));
        return out;
    }

    /** Minutes as "45 min" or "2 h". */
    static String playtime(int minutes) {
        // Integer division floors the value, e.g. 59 gives "59 min" and 119 gives "1 h".
        return minutes < 60 ? minutes + " min" : minutes / 60 + " h";
    }
}
