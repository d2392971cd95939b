package com.brivezo.client.edit;

/** One colour per selection region, so regions side by side tell apart. */
public final class RegionColors {
    /** RGB without alpha; the first is the editor's cyan, the rest follow round the hue circle. */
    private static final int[] COLORS = {
            0x3FD0FF, 0xFFB23F, 0x7CFF5A, 0xFF5AA8, 0xB07CFF, 0xFFF05A, 0x5AFFD0, 0xFF6A4A
    };

    private RegionColors() {}

    public static int forIndex(int regionIndex) {
        return COLORS[Math.floorMod(regionIndex, COLORS.length)];
    }
}
