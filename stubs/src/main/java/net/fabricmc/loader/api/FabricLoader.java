// Stand-in for the Fabric loader's API: the mods found by their fabric.mod.json descriptors on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Map<String, ModContainer> mods;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    /** The game folder (the start's, see Host.gameDir()). */
    public java.nio.file.Path getGameDir() {
        return net.minecraft.client.main.Host.gameDir();
    }

    /** The config folder under the game folder. */
    public java.nio.file.Path getConfigDir() {
        // The Fabric loader creates this folder when it is missing; this stub does not.
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            mods = new LinkedHashMap<>();
            try {
                // Only descriptors on the class path count, so built-in mods such as minecraft are
                // unknown here, unlike in the Fabric loader.
                for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (InputStream in = url.openStream()) {
                        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        ModMetadata meta = new ModMetadata(o);
                        mods.put(meta.getId(), new ModContainer(meta));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }



}
