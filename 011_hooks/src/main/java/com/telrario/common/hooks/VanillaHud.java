package com.telrario.common.hooks;

import java.util.List;

/** The vanilla HUD elements a loader can hide or move. */
public enum VanillaHud {
    HOTBAR,
    HEALTH,
    FOOD,
    AIR,
    ARMOR,
    MOUNT_HEALTH,
    EXPERIENCE_LEVEL,
    HELD_ITEM_NAME,
    INFO_BAR,
    CROSSHAIR,
    EFFECTS;

    /** How far to move a vanilla HUD element, as {x, y}, or null to leave it in place. */
    @FunctionalInterface
    public interface Offset {
        int[] at(int guiWidth, int guiHeight);

        /**
         * The first offset that moves anything; offsets that throw or don't give two numbers are skipped. Null
         * when none does.
         */
        static int[] first(List<Offset> offsets, int guiWidth, int guiHeight) {
            // List order decides: the earliest offset that moves anything wins over the rest.
            for (Offset offset : offsets) {
                int[] delta;
                try {
                    delta = offset.at(guiWidth, guiHeight);
                } catch (RuntimeException e) {
                    continue;
                }
                // {0, 0} counts as no move, so a later offset can still apply. Arrays of any other
                // length than 2 are skipped. The offset's own array is returned.
                if (delta != null && delta.length == 2 && (delta[0] != 0 || delta[1] != 0))
                    return delta;
            }
            return null;
        }
    }
}
