package com.brivezo.schematic.capture;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;

/**
 * Clears a kinetic block's speed and network data from its nbt and marks it as
 * needing a speed update.
 */
public final class KineticReset {

    private KineticReset() {
    }

    /** Strips the speed and network data, if the nbt has a speed and a network or source. */
    public static void reset(CompoundTag nbt) {
        // Nothing changes unless Speed is a float tag. A null nbt returns at once.
        if (nbt == null || !(nbt.get("Speed") instanceof FloatTag)) {
            return;
        }
        // A Speed with neither Network nor Source is left as it stands.
        if (!nbt.contains("Network") && !nbt.contains("Source")) {
            return;
        }
        nbt.remove("Speed");
        nbt.remove("Network");
        nbt.remove("Source");
        nbt.remove("Sequence");
        nbt.put("NeedsSpeedUpdate", ByteTag.valueOf(true));
    }
}
