// Stand-in for the game's pack: lists the files under a folder of one namespace.
package net.minecraft.server.packs;

import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    @FunctionalInterface
    interface ResourceOutput {
        void accept(Identifier id, IoSupplier<InputStream> in);
    }

    void listResources(PackType type, String namespace, String path, ResourceOutput out);
}
