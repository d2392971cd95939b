// Stand-in for the game's typed writer that entities and block entities save through.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.Tag;

public interface ValueOutput {
    void putString(String key, String value);

    void store(String key, Tag value);
}
