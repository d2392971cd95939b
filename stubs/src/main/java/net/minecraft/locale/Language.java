// Stand-in for the game's language table: en_us entries from assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new HashMap<>();
    private final Set<String> loaded = new HashSet<>();

    public static Language getInstance() { return INSTANCE; }

    public synchronized String getOrDefault(String key, String fallback) {
        String ns = key.contains(".") ? key.split("\\.").length > 1 ? key.split("\\.")[1] : "" : "";
        load(ns);
        return entries.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return !getOrDefault(key, "\0").equals("\0"); }

    private void load(String namespace) {
        if (!loaded.add(namespace)) return;
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) entries.putIfAbsent(e.getKey(), e.getValue().getAsString());
        } catch (IOException | RuntimeException e) {
            // an unreadable language file leaves its keys untranslated
        }
    }
}
