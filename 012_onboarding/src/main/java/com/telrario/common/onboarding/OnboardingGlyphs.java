package com.telrario.common.onboarding;

/**
 * Pixel masks of the walkthrough art, one string a row: {@code '#'} is the outline, {@code 'o'} the inside
 * (filled where a mask is drawn with its fill), {@code '.'} is left empty.
 */
public final class OnboardingGlyphs {

    /** The mouse pointer, tip at the top left. */
    public static final String[] CURSOR = {
        "#.......",
        "##......",
        "#o#.....",
        "#oo#....",
        "#ooo#...",
        "#oooo#..",
        "#ooooo#.",
        "#oooooo#",
        "#ooo####",
        "#o#o#...",
        "##.#o#..",
        "#...##..",
    };

    /** A sheet with a folded corner. */
    public static final String[] FILE = {
        "#####...",
        "#ooo##..",
        "#ooo#o#.",
        "#ooo####",
        "#oooooo#",
        "#oooooo#",
        "#oooooo#",
        "#oooooo#",
        "#oooooo#",
        "########",
    };

    /** A folder with its tab. */
    public static final String[] FOLDER = {
        "####......",
        "#oo#......",
        "##########",
        "#oooooooo#",
        "#oooooooo#",
        "#oooooooo#",
        "#oooooooo#",
        "##########",
    };

    /** A globe with a meridian and the equator. */
    public static final String[] GLOBE = {
        "..#####..",
        ".#oo#oo#.",
        "#ooo#ooo#",
        "#ooo#ooo#",
        "#########",
        "#ooo#ooo#",
        "#ooo#ooo#",
        ".#oo#oo#.",
        "..#####..",
    };

    /** A drop: something let fall onto the window. */
    public static final String[] DROP = {
        "...#...",
        "..#o#..",
        "..#o#..",
        ".#ooo#.",
        "#ooooo#",
        "#ooooo#",
        "#ooooo#",
        ".#ooo#.",
        "..###..",
    };

    /** An empty block: a dashed outline. */
    public static final String[] AIR = {
        "##.#.#.##",
        "#.......#",
        ".........",
        "#.......#",
        ".........",
        "#.......#",
        ".........",
        "#.......#",
        "##.#.#.##",
    };

    /** A tick. */
    public static final String[] CHECK = {
        "........#",
        ".......##",
        "#.....##.",
        "##...##..",
        ".##.##...",
        "..###....",
        "...#.....",
    };

    /** Three stacked sheets. */
    public static final String[] LAYERS = {
        "....##....",
        "..##oo##..",
        "##oooooo##",
        "..##oo##..",
        "##..##..##",
        "..##..##..",
        "##..##..##",
        "..##..##..",
        "....##....",
    };

    /** Bulleted lines. */
    public static final String[] LIST = {
        "##.######",
        "##.######",
        ".........",
        "##.######",
        "##.######",
        ".........",
        "##.######",
        "##.######",
    };

    private OnboardingGlyphs() {
    }
}
