package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Reads Raised's per-layer offsets by reflection. Touched only when Raised is loaded; after
 * the first failure it stays off.
 */
final class HudRaised {
    /**
     * Once set, this is never cleared, so a single failure switches the shift off until restart.
     */
    private static boolean failed;
    private static Method getX;
    private static Method getY;

    private HudRaised() {
    }

    /**
     * Moves each zone over a bar Raised has shifted - the hotbar, the action bar, the chat and
     * the rest - by that bar's offset. Zones over anything else keep still.
     */
    static void shift(List<HudZones.Zone> zones) {
        if (failed || zones.isEmpty() || !HudZones.loaded("raised")) {
            return;
        }
        try {
            if (getX == null) {
                // The class is looked up without being initialised, and only once. Both methods
                // are then cached for every later frame.
                Class<?> api = Class.forName("dev.yurisuika.raised.api.RaisedApi", false, HudRaised.class.getClassLoader());
                getX = api.getMethod("getX", String.class);
                getY = api.getMethod("getY", String.class);
            }
            for (int i = 0; i < zones.size(); i++) {
                HudZones.Zone zone = zones.get(i);
                String layer = layer(zone.kind());
                if (layer == null) {
                    continue;
                }
                // Unboxing to int throws if the call returns null or something that isn't an
                // Integer. The catch below handles it like any other failure.
                int dx = (Integer) getX.invoke(null, layer);
                int dy = (Integer) getY.invoke(null, layer);
                if (dx == 0 && dy == 0) {
                    continue;
                }
                HudPanel.Rect rect = zone.rect();
                // Replaces the zone in place, so the list must be mutable. Only the position
                // moves; the kind, id and size stay the same.
                zones.set(i, new HudZones.Zone(zone.kind(), zone.id(), new HudPanel.Rect(rect.x() + dx, rect.y() + dy, rect.w(), rect.h())));
            }
        } catch (Throwable whatEver) {
            failed = true;
            TelraRioCommon.LOGGER.warn("TelraRio HUD: couldn't read Raised's offsets; cards may sit where the hotbar was", whatEver);
        }
    }

    private static String layer(HudZones.Kind kind) {
        return switch (kind) {
            case TOOLBAR, HELD_ITEM_NAME -> "minecraft:hotbar";
            case ACTION_BAR -> "minecraft:action_bar";
            case CHAT -> "minecraft:chat";
            case BOSS_BAR -> "minecraft:bossbar";
            case SCOREBOARD -> "minecraft:scoreboard";
            case EFFECTS -> "minecraft:effects";
            case PLAYER_LIST -> "minecraft:player_list";
            case TITLE -> "minecraft:titles";
            // Kinds with no Raised layer are left where they are.
            default -> null;
        };
    }
}
