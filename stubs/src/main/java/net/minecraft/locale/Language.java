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

    private static volatile Language current = INSTANCE;

    public static Language getInstance() { return current; }

    /** Makes this the language every lookup goes through. */
    public static void inject(Language language) { current = language; }

    /** Reads a language file's entries (a JSON object of strings), handing each to the consumer. */
    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> out) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) out.accept(e.getKey(), e.getValue().getAsString());
    }

    public boolean isDefaultRightToLeft() { return false; }

    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        return net.minecraft.util.FormattedCharSequence.forward(text.getString(), net.minecraft.network.chat.Style.EMPTY);
    }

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
