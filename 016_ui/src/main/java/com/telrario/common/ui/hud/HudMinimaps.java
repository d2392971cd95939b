/*
 * Adds a MINIMAP zone for each installed minimap from a fixed table, filtered against the loaded
 * mods on the first call and reused afterwards. Each map gets a default size from the screen
 * height; Xaero's and JourneyMap's maps first try their live readers, which can also leave the map
 * out, and any map still without a box is put in its default corner.
 */
package com.telrario.common.ui.hud;

import java.util.List;

final class HudMinimaps {
    private HudMinimaps() {}

    /**
     * A known minimap: its default corner and its size as a share of the screen height,
     * clamped to min and max.
     *
     * @param modIds mod ids, any of which counts as this minimap being installed
     * @param below  extra height beneath the map
     */
    record Map(String name, List<String> modIds, HudCorner corner, double share,
               int min, int max, int below) {}

    /**
     * A share of 0.00 pins the size to min, since the share term is 0 and the outer max then picks
     * min.
     */
    static final List<Map> KNOWN = List.of(
            new Map("xaerominimap", List.of("xaerominimap", "xaerominimapfair",
                    "xaerobetterpvp", "xaerobetterpvpfair"), HudCorner.TOP_LEFT, 0.30, 70, 150, 30),
            new Map("journeymap", List.of("journeymap"), HudCorner.TOP_RIGHT, 0.30, 70, 160, 24),
            new Map("voxelmap", List.of("voxelmap"), HudCorner.TOP_RIGHT, 0.00, 74, 74, 12),
            new Map("ftbchunks", List.of("ftbchunks"), HudCorner.TOP_RIGHT, 0.00, 100, 100, 24),
            new Map("map_atlases", List.of("map_atlases"), HudCorner.TOP_LEFT, 0.00, 80, 80, 12),
            new Map("antiqueatlas", List.of("antique_atlas"), HudCorner.TOP_RIGHT, 0.00, 70, 70, 0));

    /**
     * Null until the first add call, then the filtered table.
     */
    private static List<Map> installed;

    static void add(int sw, int sh, List<HudZones.Zone> out) {
        if (installed == null) {
            installed = KNOWN.stream()
                    .filter(map -> map.modIds().stream().anyMatch(HudZones::loaded))
                    .toList();
        }
        for (Map m : installed) {
            String id = m.name() + ":minimap";
            if (HudZones.reserved(id)) continue;
            HudPanel.Rect r = null;
            // Screen-height share clamped to min and max: sh 480 with share 0.30 gives 144, inside
            // 70 to 160.
            int size = (int) Math.max(m.min(), Math.min(m.max(), sh * m.share()));
            // 8 is added to the size for both sides, and below only to the height; 144 gives 152
            // wide.
            int w = size + 8, h = size + 8 + m.below();
            if (m.name().equals("xaerominimap")) {
                r = XaeroMinimap.live(sw, sh);
                // The saved box is tried only when liveFailed is true; a null while liveFailed is
                // false skips the map, adding no zone.
                if (r == null && XaeroMinimap.liveFailed()) r = XaeroMinimap.saved(sw, sh, w, h);
                if (r == null && !XaeroMinimap.liveFailed()) continue;
            }
            if (m.name().equals("journeymap")) {
                r = JourneyMapMinimap.live(sw, sh);
                // Same rule for JourneyMap: a null without a failure means no zone, while a
                // failure falls through to the corner.
                if (r == null && !JourneyMapMinimap.failed()) continue;
            }
            // Fall back to the default corner.
            if (r == null) {
                // For a right corner on sw 400 with w 152 the box starts at x 248; left corners
                // start at 0.
                int x = m.corner().right ? sw - w : 0;
                int y = m.corner().bottom ? sh - h : 0;
                r = new HudPanel.Rect(x, y, w, h);
            }
            out.add(new HudZones.Zone(HudZones.Kind.MINIMAP, id, r));
        }
    }
}
