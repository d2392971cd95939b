// Stand-in for the game's language table: en_us entries from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> entries = new HashMap<>();
    private boolean loaded;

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
        load();
        return entries.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return !getOrDefault(key, "\0").equals("\0"); }

    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");

    /** Reads, once, every namespace's en_us file found under assets/ in each class path folder or jar, as the game's resource reload does. */
    private void load() {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> namespaces = new TreeSet<>();
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    try (var dirs = Files.list(Path.of(root.toURI()))) {
                        dirs.forEach(d -> namespaces.add(d.getFileName().toString()));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.setUseCaches(false);
                    try (var file = jar.getJarFile()) {
                        file.stream().map(e -> LANG_FILE.matcher(e.getName())).filter(Matcher::matches).forEach(m -> namespaces.add(m.group(1)));
                    }
                }
            }
            for (String ns : namespaces)
                for (URL file : Collections.list(loader.getResources("assets/" + ns + "/lang/en_us.json")))
                    try (InputStream in = file.openStream()) {
                        loadFromJson(in, entries::putIfAbsent);
                    } catch (IOException | RuntimeException e) {
                        // an unreadable language file leaves its keys untranslated
                    }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            // class path roots that can't be listed add no keys
        }
    }
}
