// Stand-in for the game's resource manager: assets/<namespace>/<path> looked up on the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * The game's manager reads its loaded packs; CLASS_PATH here reads only the class path.
 */
public interface ResourceManager {
    ResourceManager CLASS_PATH = id -> {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        java.net.URL url = ResourceManager.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(url::openStream);
    };

    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }

    default java.io.InputStream open(Identifier id) throws java.io.IOException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).open();
    }
}
