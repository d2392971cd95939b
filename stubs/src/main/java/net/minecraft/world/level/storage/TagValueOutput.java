// Stand-in for the game's writer into an NBT compound.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final CompoundTag output = new CompoundTag();

    /**
     * Ignores reporter and registries, unlike the game, which uses them when encoding values.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput();
    }

    @Override
    public void putString(String key, String value) { output.putString(key, value); }

    @Override
    public void store(String key, Tag value) { output.put(key, value); }

    public CompoundTag buildResult() { return output; }
}
