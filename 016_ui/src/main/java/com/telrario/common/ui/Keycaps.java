/*
 * Turns key bindings into text labels and draws those labels as rows of small key caps. label
 * builds the string: arrows, mouse buttons, unbound keys and a lone slash become private-use
 * marks, and several bindings are joined with OR. keys splits that string back into one entry per
 * cap. width and draw walk the same cap list with the same separator spacing, so a label's
 * measured width matches its drawn width. Each cap's background and ink follow Look.current();
 * marks that have a picture are drawn from 9x9 dot grids, and everything else goes through the
 * font.
 */
package com.telrario.common.ui;

import com.telrario.common.ui.settings.House;
import com.telrario.common.ui.settings.Look;
import com.telrario.common.ui.vanilla.Vanilla;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;

/**
 * Key caps: a keybind drawn as a little key.
 *
 * <p>Arrows, the mouse buttons, the unbound mark and some punctuation are stored in a label as
 * private-use characters or plain characters and drawn as pictures on a 9x9 grid instead of
 * font glyphs. Everything else is drawn with the font.</p>
 */
public final class Keycaps {

    private Keycaps() {}

    /**
     * The nine marks fill the contiguous range 0xE020 to 0xE028, and keys() detects a mark by that
     * numeric range, so any new mark must sit inside it or the check must be widened.
     */
    private static final char UP        = '\ue020';
    private static final char DOWN      = '\ue021';
    private static final char LEFT      = '\ue022';
    private static final char RIGHT     = '\ue023';
    private static final char MOUSE_L   = '\ue024';
    private static final char MOUSE_R   = '\ue025';
    private static final char MOUSE_M   = '\ue026';
    private static final char UNBOUND   = '\ue027';
    private static final char SLASH_KEY = '\ue028';

    /** The separator between two bindings shown together. */
    public static final String OR = " / ";

    /** The label for one binding; an unbound or missing key gets the unbound mark. */
    public static String label(KeyMapping key) {
        // A null binding is treated the same as an unbound one, so callers can pass a missing key
        // and still get exactly one cap.
        if (key == null || key.isUnbound()) return String.valueOf(UNBOUND);
        // saveString gives the binding's stable name, which the switches below match whatever
        // language the game is in.
        String name = key.saveString();
        // Arrows and mouse buttons become marks that are drawn as pictures.
        var mark = switch (name) {
            case "key.keyboard.up"     -> UP;
            case "key.keyboard.down"   -> DOWN;
            case "key.keyboard.left"   -> LEFT;
            case "key.keyboard.right"  -> RIGHT;
            case "key.mouse.left"      -> MOUSE_L;
            case "key.mouse.right"     -> MOUSE_R;
            case "key.mouse.middle"    -> MOUSE_M;
            default -> null;
        };
        // Each mark is a single character, so keys() keeps it as one slot and cap() takes its
        // single-character path.
        if (mark != null) return String.valueOf(mark);
        // Page up / page down get a short, translatable form.
        var key2 = switch (name) {
            case "key.keyboard.page.up"   -> "telrario_common.keycap.page_up";
            case "key.keyboard.page.down" -> "telrario_common.keycap.page_down";
            default -> null;
        };
        // The translation key is looked up with a fallback chosen by the name's ending:
        // "key.keyboard.page.up" ends in "up" and falls back to PgUp, while
        // "key.keyboard.page.down" falls back to PgDn.
        if (key2 != null) return Language.getInstance().getOrDefault(key2, name.endsWith("up") ? "PgUp" : "PgDn");
        // A bare "/" would be mistaken for the separator, so it becomes its own mark.
        String t = key.getTranslatedKeyMessage().getString();
        return t.equals("/") ? String.valueOf(SLASH_KEY) : t;
    }

    /** The caps for bindings shown together, drawn {@code key / key / key}. */
    public static String label(KeyMapping... keys) {
        // Every label but the first gets OR in front of it. With no keys the result is empty,
        // which keys() turns into a single unbound cap.
        var b = new StringBuilder();
        for (var key : keys) {
            if (!b.isEmpty()) b.append(OR);
            b.append(label(key));
        }
        return b.toString();
    }

    // A label is split on OR; an empty part is an unbound key. A part longer than one character
    // that holds any of the marks is split into one cap per non-space character.

    /** The cap slots in a label, in order. */
    static List<String> keys(String label) {
        // The result is never empty: null or empty input yields one unbound cap.
        var out = new ArrayList<String>();
        if (label == null || label.isEmpty()) {
            out.add(String.valueOf(UNBOUND));
            return out;
        }
        // The limit of -1 keeps trailing empty parts, so "A / " gives "A" plus an unbound cap
        // instead of dropping the second slot. OR has no regex metacharacters, so split matches it
        // literally.
        for (String part : label.split(OR, -1)) {
            if (part.isEmpty()) out.add(String.valueOf(UNBOUND));
            else if (part.length() > 1 && part.chars().anyMatch(c -> c >= 0xE020 && c <= 0xE028)) {
                for (char c : part.toCharArray()) if (c != ' ') out.add(String.valueOf(c));
            } else out.add(part);
        }
        return out;
    }

    /** The width a full label takes when drawn. */
    public static int width(Font font, String label, int h) {
        // This loop must mirror draw: each separator adds SEP_GAP on both sides of the slash's
        // font width, and each cap adds capWidth. Two caps 16 wide with a slash 5 wide give 16 + 3
        // + 5 + 3 + 16 = 43.
        var keys = keys(label);
        int w = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) w += SEP_GAP + font.width("/") + SEP_GAP;
            w += capWidth(font, keys.get(i), h);
        }
        return w;
    }

    /**
     * Shared by width and draw, which keeps the measured and the drawn label the same width.
     */
    private static final int SEP_GAP = 3;

    /** Draw one binding label's keycaps. Returns the width used. */
    public static int draw(Gfx ctx, Font font, String label, int x, int y, int h) {
        var keys = keys(label);
        int left = x;
        // The separator colour is picked once per label, and its shadow is decided from that
        // colour by Text.shadow.
        int sepColour = Look.current() == Look.MINECRAFT ? MC_SRC : HY_DIM;
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                x += SEP_GAP;
                // The offset centres one line of text in height h and moves it down one pixel.
                // cap() uses the same formula for word caps, so the slash lines up with their
                // text.
                ctx.text(font, "/", x, y + (h - font.lineHeight) / 2 + 1,
                        sepColour, Text.shadow(sepColour));
                x += font.width("/") + SEP_GAP;
            }
            x += cap(ctx, font, keys.get(i), x, y, h);
        }
        // x has advanced by exactly the amounts width() adds, so this equals width(font, label,
        // h).
        return x - left;
    }

    /** Draws one key's cap and returns how wide it was. */
    private static int cap(Gfx ctx, Font font, String key, int x, int y, int h) {
        int w = capWidth(font, key, h);
        // Only a cap that is exactly the unbound mark counts. Empty parts never reach this point,
        // because keys() has already replaced them with that mark.
        boolean unbound = key.length() == 1 && key.charAt(0) == UNBOUND;
        // An unbound key is drawn like an inactive button.
        int ink;
        if (Look.current() == Look.MINECRAFT) {
            // In the Minecraft look an unbound cap is passed as inactive, and Vanilla.onButton
            // derives its ink from grey instead of white.
            Vanilla.button(ctx, x, y, w, h, !unbound, false, false);
            ink = Vanilla.onButton(
                    unbound ? 0xFFA0A0A0 : 0xFFFFFFFF, !unbound, false, false);
        } else {
            House.raised(ctx, x, y, w, h);
            ink = unbound ? House.TEXT_OFF : House.TEXT_STRONG;
        }

        // Marks are drawn centred on the cap; words are drawn with the font.
        int cx = x + w / 2, cy = y + h / 2 - 1;
        if (key.length() == 1) {
            char g = key.charAt(0);
            var mouse = g == MOUSE_L ? Icons.MOUSE_LEFT : g == MOUSE_R ? Icons.MOUSE_RIGHT
                    : g == MOUSE_M ? Icons.MOUSE_MIDDLE : null;
            // Mouse icons come from Icons and are centred by drawCentred; markWidth reserves
            // Icons.MOUSE.w() for them.
            if (mouse != null) { mouse.drawCentred(ctx, cx, cy); return w; }
            // The unbound mark is a one-pixel-high bar from cx-3 to cx+4, which is seven pixels
            // wide, the same 7 that markWidth reserves.
            if (g == UNBOUND) { ctx.fill(cx - 3, cy, cx + 4, cy + 1, ink); return w; }
            var pic = glyph(g);
            // Offsetting by 4 centres the 9-pixel grid on cx and cy. As on the font path, a shadow
            // is drawn only when Text.shadow says the ink wants one.
            if (pic != null) {
                if (Text.shadow(ink))
                    Glyphs.drawShadowed(ctx, pic, cx - 4, cy - 4, ink);
                else Glyphs.draw(ctx, pic, cx - 4, cy - 4, ink);
                return w;
            }
        }
        // Reached for words and for single characters with no picture, such as a letter key; the
        // text is centred across the cap's width.
        int tx = x + (w - font.width(key)) / 2;
        ctx.text(font, key, tx, y + (h - font.lineHeight) / 2 + 1,
                ink, Text.shadow(ink));
        return w;
    }

    /**
     * How wide a cap is: the mark plus room on each side, never narrower than it is tall.
     * Taller caps get more side room.
     */
    private static int capWidth(Font font, String key, int h) {
        int inner = markWidth(font, key);
        // Worked example: a picture mark is 9 wide, so at h 12 the side is 3 and the width is
        // max(12, 9 + 6 + 1) = 16. At h 16 the side is 5, giving max(16, 20) = 20. The unbound
        // mark at h 20 gives max(20, 7 + 10 + 1) = 20, a square cap.
        int side = h >= 16 ? 5 : 3;
        return Math.max(h, inner + 2 * side + 1);
    }

    /** How wide a cap's mark is: the drawn glyphs are fixed 9x9, words go by the font. */
    private static int markWidth(Font font, String key) {
        if (key.length() == 1) {
            char g = key.charAt(0);
            // These widths have to agree with what cap() draws for the same mark, or the centred
            // picture would not fit the room left for it.
            if (g == MOUSE_L || g == MOUSE_R || g == MOUSE_M) return Icons.MOUSE.w();
            if (g == UNBOUND) return 7;
            if (glyph(g) != null) return 9;
        }
        return font.width(key);
    }

    // The dot-matrix pictures, 9x9, '#' set and '.' clear.
    private static final String[] ARROW_UP = {
            ".........",  // 1
            "....#....",  // 2
            "...###...",  // 3
            "..#.#.#..",  // 4
            ".#..#..#.",  // 5
            "....#....",  // 6
            "....#....",  // 7
            "....#....",  // 8
            ".........",  // 9
    };
    private static final String[] ARROW_DOWN = {
            ".........",  // 1
            "....#....",  // 2
            "....#....",  // 3
            "....#....",  // 4
            ".#..#..#.",  // 5
            "..#.#.#..",  // 6
            "...###...",  // 7
            "....#....",  // 8
            ".........",  // 9
    };
    private static final String[] ARROW_LEFT = {
            ".........",  // 1
            "...#.....",  // 2
            "..#......",  // 3
            ".#.......",  // 4
            "#######..",  // 5
            ".#.......",  // 6
            "..#......",  // 7
            "...#.....",  // 8
            ".........",  // 9
    };
    private static final String[] ARROW_RIGHT = {
            ".........",  // 1
            ".....#...",  // 2
            "......#..",  // 3
            ".......#.",  // 4
            "..#######",  // 5
            ".......#.",  // 6
            "......#..",  // 7
            ".....#...",  // 8
            ".........",  // 9
    };

    /** Separator colours: the house look and the Minecraft look. */
    private static final int HY_DIM = 0xFFA8A8A8;
    private static final int MC_SRC = 0xFFB0B0B0;

    /**
     * Returns null for any character without a picture, which sends both markWidth and cap to the
     * font path.
     */
    private static String[] glyph(char c) {
        return switch (c) {
            case UP -> ARROW_UP;
            case DOWN -> ARROW_DOWN;
            case LEFT -> ARROW_LEFT;
            case RIGHT -> ARROW_RIGHT;
            case SLASH_KEY -> SLASH;
            // PUNCT is keyed by plain characters, so a translated name such as "." or "[" is drawn
            // as a picture too. Map.get returns null for any other character.
            default -> PUNCT.get(c);
        };
    }

    /**
     * This grid is shared by the slash mark and by the plain '/' entry in PUNCT.
     */
    private static final String[] SLASH = {
            ".........",  // 1
            "......##.",  // 2
            ".....##..",  // 3
            "....##...",  // 4
            "...##....",  // 5
            "..##.....",  // 6
            ".##......",  // 7
            "##.......",  // 8
            ".........",  // 9
    };

    /**
     * Map.ofEntries builds an unmodifiable map and throws on duplicate keys when the class
     * initialises, so each punctuation character can appear only once.
     */
    private static final Map<Character, String[]> PUNCT = Map.ofEntries(
            Map.entry('.', new String[] {
                        ".........",  // 1
                        ".........",  // 2
                        ".........",  // 3
                        ".........",  // 4
                        ".........",  // 5
                        "...###...",  // 6
                        "...###...",  // 7
                        "...###...",  // 8
                        ".........",  // 9
                    }),
            Map.entry(',', new String[] {
                        ".........",  // 1
                        ".........",  // 2
                        ".........",  // 3
                        ".........",  // 4
                        "...###...",  // 5
                        "...###...",  // 6
                        "....##...",  // 7
                        "...##....",  // 8
                        ".........",  // 9
                    }),
            Map.entry('/', SLASH),
            Map.entry(';', new String[] {
                        ".........",  // 1
                        "...##....",  // 2
                        "...##....",  // 3
                        ".........",  // 4
                        ".........",  // 5
                        "...##....",  // 6
                        "...##....",  // 7
                        "....#....",  // 8
                        "...#.....",  // 9
                    }),
            Map.entry(':', new String[] {
                        ".........",  // 1
                        "...##....",  // 2
                        "...##....",  // 3
                        ".........",  // 4
                        ".........",  // 5
                        "...##....",  // 6
                        "...##....",  // 7
                        ".........",  // 8
                        ".........",  // 9
                    }),
            Map.entry('\'', new String[] {
                        ".........",  // 1
                        "...##....",  // 2
                        "...##....",  // 3
                        "....#....",  // 4
                        "...#.....",  // 5
                        ".........",  // 6
                        ".........",  // 7
                        ".........",  // 8
                        ".........",  // 9
                    }),
            Map.entry('[', new String[] {
                        ".........",  // 1
                        "..####...",  // 2
                        "..##.....",  // 3
                        "..##.....",  // 4
                        "..##.....",  // 5
                        "..##.....",  // 6
                        "..##.....",  // 7
                        "..####...",  // 8
                        ".........",  // 9
                    }),
            Map.entry(']', new String[] {
                        ".........",  // 1
                        "..####...",  // 2
                        "....##...",  // 3
                        "....##...",  // 4
                        "....##...",  // 5
                        "....##...",  // 6
                        "....##...",  // 7
                        "..####...",  // 8
                        ".........",  // 9
                    }),
            Map.entry('-', new String[] {
                        ".........",  // 1
                        ".........",  // 2
                        ".........",  // 3
                        ".........",  // 4
                        ".######..",  // 5
                        ".######..",  // 6
                        ".........",  // 7
                        ".........",  // 8
                        ".........",  // 9
                    }),
            Map.entry('=', new String[] {
                        ".........",  // 1
                        ".........",  // 2
                        ".........",  // 3
                        ".######..",  // 4
                        ".........",  // 5
                        ".######..",  // 6
                        ".........",  // 7
                        ".........",  // 8
                        ".........",  // 9
                    }),
            Map.entry('\\', new String[] {
                        ".........",  // 1
                        ".##......",  // 2
                        "..##.....",  // 3
                        "...##....",  // 4
                        "....##...",  // 5
                        ".....##..",  // 6
                        "......##.",  // 7
                        ".......##",  // 8
                        ".........",  // 9
                    }),
            Map.entry('`', new String[] {
                        ".........",  // 1
                        "..##.....",  // 2
                        "...##....",  // 3
                        "....#....",  // 4
                        ".........",  // 5
                        ".........",  // 6
                        ".........",  // 7
                        ".........",  // 8
                        ".........",  // 9
                    })
    );

    /**
     * Wraps the game's extractor with ExtractorGfx.of and delegates, so both overloads measure and
     * draw the same way.
     */
    @Deprecated
    public static int draw(GuiGraphicsExtractor ctx, Font font,
                           String label, int x, int y, int h) {
        return draw(ExtractorGfx.of(ctx), font, label, x, y, h);
    }

}
