package com.brivezo.client.integration;

import com.telrario.common.api.SoftApi;
import com.telrario.common.config.Links;

import java.lang.reflect.Method;
import java.util.Collection;

/** Marks missing chunks on Charted's map and opens the map at a position. Every call
 *  goes through {@link SoftApi} because the mod is optional and its classes may be
 *  absent. */
public final class ChartedBridge {
    private ChartedBridge() {}

    private static final String OWNER = "buildprint";
    /** Name of our marker set; drawing again replaces it. */
    private static final String MARK = "save-walk";
    /** Amber fill and outline for the missing chunks. */
    private static final int FILL = 0x40FFB020;
    private static final int OUTLINE = 0xE0FFB020;

    private static final SoftApi MARKERS = SoftApi.of("charted", "com.charted.api.ChartedMarkers");
    private static final SoftApi MAP = SoftApi.of("charted", "com.charted.api.ChartedMap");
    private static final Method CHUNKS = MARKERS.method("chunks", String.class, String.class, String.class, int[].class, int.class, int.class, String.class);
    private static final Method REMOVE = MARKERS.method("remove", String.class, String.class);
    private static final Method OPEN_AT = MAP.method("openAt", String.class, int.class, int.class);

    /** Whether any part of Charted's API is installed. */
    public static boolean isInstalled() {
        return MAP.installed() || MARKERS.installed();
    }

    /** Config toggle for everything this bridge does on the map. */
    private static final Links.Link MAP_LINK = Links.declare(OWNER, "charted",
            "charted_map", "buildprint.config.option.charted_map",
            "buildprint.config.option.charted_map.desc", true);

    /**
     * Empty on purpose: calling any static method initialises the class, which runs Links.declare
     * for MAP_LINK.
     */
    public static void declareLinks() {}

    private static boolean on() {
        return MAP_LINK.on();
    }

    /** Charted's map is enabled, installed and can be opened at a position. */
    public static boolean hasMap() {
        return on() && MAP.installed() && OPEN_AT != null;
    }

    /** Mark {@code chunks} as missing on {@code dimension}'s map under {@code label},
     *  replacing the set drawn before. Clears the marks instead when the link is off. */
    public static void missing(String dimension, Collection<Long> chunks, String label) {
        // Without the chunks method there is nothing to draw or clear, so even the link-off clear
        // is skipped.
        if (CHUNKS == null) return;
        // Turning the link off also removes marks drawn earlier, so stale amber chunks do not stay
        // on the map.
        if (!on()) { clear(); return; }
        // Each chunk key packs x in the high 32 bits and z in the low 32 bits.
        int[] pairs = new int[chunks.size() * 2];
        int i = 0;
        for (long chunk : chunks) {
            // The shift keeps the sign and the int cast keeps only the low 32 bits, e.g. x = 3, z
            // = -5 packed as (3L << 32) | 0xFFFFFFFBL gives 3 then -5.
            pairs[i++] = (int) (chunk >> 32);
            pairs[i++] = (int) chunk;
        }
        MARKERS.run(CHUNKS, OWNER, MARK, dimension, pairs, FILL, OUTLINE, label);
    }

    /** Take our marks off the map. */
    public static void clear() {
        // Not gated by the link, so marks can still be taken off after the option is switched off.
        if (REMOVE != null) MARKERS.run(REMOVE, OWNER, MARK);
    }

    /** Open the map centred on a position. */
    public static void openAt(String dimension, int x, int z) {
        if (on() && OPEN_AT != null) MAP.run(OPEN_AT, dimension, x, z);
    }
}
