// Stand-in for the game's version description: its name and data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();
}
