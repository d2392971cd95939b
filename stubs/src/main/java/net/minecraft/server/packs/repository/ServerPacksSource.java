// Stand-in for the game's built-in data pack source. The game's own data is not here, so the pack lists no files.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackResources;

public final class ServerPacksSource {
    private ServerPacksSource() {}

    public static PackResources createVanillaPackSource() {
        return (type, namespace, path, out) -> {};
    }
}
