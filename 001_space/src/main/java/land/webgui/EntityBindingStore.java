/*
 * Keeps, in memory, which page target each entity UUID is bound to, and mirrors that map to a JSON
 * file in the loader's config directory. load replaces the map with what the file holds. bind and
 * unbind change the map, then rewrite the whole file. Every public method locks the class, so
 * changes to the map and to the file happen one at a time.
 */
package land.webgui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import net.fabricmc.loader.api.FabricLoader;

/** Which entity opens which page, by entity UUID, kept in {@code config/webgui-bindings.json}. */
public final class EntityBindingStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are read as plain strings and turned into UUIDs afterwards, so one bad key does not
     * spoil the whole file.
     */
    private static final Type MAP = new TypeToken<TreeMap<String, String>>() {}.getType();
    private static final String FILE = "webgui-bindings.json";

    private static final Map<UUID, String> BINDINGS = new TreeMap<>();

    private EntityBindingStore() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    /** Reads the bindings; entries whose key is no UUID are skipped. */
    public static synchronized void load() {
        // Clearing first means that a missing or unreadable file leaves no bindings at all, not
        // the old ones.
        BINDINGS.clear();
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try (Reader in = Files.newBufferedReader(file)) {
            Map<String, String> read = GSON.fromJson(in, MAP);
            // An empty file parses to null, which leaves the map empty.
            if (read == null) return;
            read.forEach((key, target) -> {
                try {
                    // A JSON null value is dropped. A key such as "abc" makes UUID.fromString
                    // throw, and only that entry is skipped.
                    if (target != null) BINDINGS.put(UUID.fromString(key), target);
                } catch (IllegalArgumentException notUuid) {
                    WebGUIMod.LOGGER.warn("webgui: skipping the binding of {}: not an entity UUID", key);
                }
            });
        } catch (IOException | JsonParseException e) {
            WebGUIMod.LOGGER.warn("webgui: could not read {} ({})", file, e.toString());
        }
    }

    /** The page bound to the entity, or null. */
    public static synchronized String target(UUID entity) {
        return BINDINGS.get(entity);
    }

    public static synchronized int count() {
        return BINDINGS.size();
    }

    /**
     * Any earlier page for the entity is replaced. The map changes before the save, so if the save
     * throws, the binding stays in memory but is not in the file.
     */
    public static synchronized void bind(UUID entity, String target) throws IOException {
        BINDINGS.put(entity, target);
        save();
    }

    /** False when the entity had no binding. */
    public static synchronized boolean unbind(UUID entity) throws IOException {
        // Nothing is written when the entity had no binding.
        if (BINDINGS.remove(entity) == null) return false;
        save();
        return true;
    }

    private static void save() throws IOException {
        Map<String, String> out = new TreeMap<>();
        // UUID.toString gives the lowercase form, so a key read in uppercase is written back in
        // lowercase. The string TreeMap writes the keys in text order.
        BINDINGS.forEach((uuid, target) -> out.put(uuid.toString(), target));
        Path file = file();
        // The parent folder is created so that the first save works without one. The writer
        // truncates any existing file.
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(out, MAP, writer);
        }
    }
}
