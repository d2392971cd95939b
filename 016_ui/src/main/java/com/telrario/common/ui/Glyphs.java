package com.telrario.common.ui;

/**
 * Small dot-matrix pictures: each a row of strings, one pixel per {@code '#'}; every other
 * character is left clear. The width is the first row's length, the height the row count.
 */
public final class Glyphs {
    private Glyphs() {}

    public static final String[] CHEVRON_OPEN = {
            ".........",
            ".........",
            ".........",
            ".#.....#.",
            "..#...#..",
            "...#.#...",
            "....#....",
            ".........",
            ".........",
    };
    public static final String[] CHEVRON_CLOSED = {
            ".........",
            "...#.....",
            "....#....",
            ".....#...",
            "......#..",
            ".....#...",
            "....#....",
            "...#.....",
            ".........",
    };
    public static final String[] CHEVRON_LEFT = {
            ".........",
            ".....#...",
            "....#....",
            "...#.....",
            "..#......",
            "...#.....",
            "....#....",
            ".....#...",
            ".........",
    };
    public static final String[] CHECK = {
            ".........",
            ".........",
            ".......#.",
            "......##.",
            ".#...##..",
            ".##.##...",
            "..###....",
            "...#.....",
            ".........",
    };
    public static final String[] CROSS = {
            ".........",
            ".#.....#.",
            "..#...#..",
            "...#.#...",
            "....#....",
            "...#.#...",
            "..#...#..",
            ".#.....#.",
            ".........",
    };
    public static final String[] SORT_UP = {
            ".........",
            ".........",
            "....#....",
            "...###...",
            "..#####..",
            ".#######.",
            ".........",
            ".........",
            ".........",
    };
    public static final String[] SORT_DOWN = {
            ".........",
            ".........",
            ".........",
            ".#######.",
            "..#####..",
            "...###...",
            "....#....",
            ".........",
            ".........",
    };
    /** A magnifier, for search. */
    public static final String[] LOCATE = {
            "..###....",
            ".#...#...",
            "#.....#..",
            "#.....#..",
            "#.....#..",
            ".#...#...",
            "..####...",
            "......##.",
            ".......##",
    };
    public static final String[] APPROX = {
            ".........",
            ".........",
            "..##...#.",
            ".#..#.#..",
            "......#..",
            "..##...#.",
            ".#..#.#..",
            "......#..",
            ".........",
    };
    public static final String[] SHIELD = {
            "#########",
            "#.......#",
            "#.......#",
            "#.......#",
            ".#.....#.",
            ".#.....#.",
            "..#...#..",
            "...#.#...",
            "....#....",
    };

    public static void draw(Gfx ctx, String[] mask, int x, int y, int argb) {
        for (int row = 0; row < mask.length; row++) {
            String line = mask[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') ctx.fill(x + col, y + row, x + col + 1, y + row + 1, argb);
            }
        }
    }

    /** The mask over its shadow, which sits one pixel down and right in the ink a text shadow of this colour takes. */
    public static void drawShadowed(Gfx ctx, String[] mask, int x, int y, int argb) {
        draw(ctx, mask, x + 1, y + 1, shadowOf(argb));
        draw(ctx, mask, x, y, argb);
    }

    /** Centred on (cx, cy); an odd leftover puts the extra pixel right and below. */
    public static void drawCentred(Gfx ctx, String[] mask, int cx, int cy, int argb) {
        draw(ctx, mask, cx - mask[0].length() / 2, cy - mask.length / 2, argb);
    }

    /** A closed folder, 10 by 8, centred on (cx, cy). */
    public static void folder(Gfx ctx, int cx, int cy) {
        int x = cx - 5, y = cy - 4;
        ctx.fill(x, y, x + 4, y + 2, Theme.FOLDER_TAB);
        ctx.fill(x, y + 1, x + 10, y + 8, Theme.FOLDER_EDGE);
        ctx.fill(x + 1, y + 2, x + 9, y + 7, Theme.FOLDER);
    }

    /** A text shadow keeps the alpha and takes a quarter of each colour channel. */
    static int shadowOf(int argb) {
        return argb & 0xFF000000 | (argb >> 2 & 0x3F3F3F);
    }
}
