// Stand-in for FML's mod list: the mods the host loaded from their descriptors.
package net.neoforged.fml;

import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() { return INSTANCE; }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(net.minecraft.client.main.MojangGame.MODS.get(modId));
    }

    public boolean isLoaded(String modId) { return net.minecraft.client.main.MojangGame.MODS.containsKey(modId); }
}
