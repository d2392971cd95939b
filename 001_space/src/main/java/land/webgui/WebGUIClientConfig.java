package land.webgui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;

/** The client's browser settings, kept in {@code config/webgui-client.json}. */
public final class WebGUIClientConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "webgui-client.json";

    /** The file's fields; a missing field keeps its default. */
    static final class Values {
        boolean allowPageAutoplay = true;
        boolean askWhereToSaveDownloads = false;
        /** Shown to players as "Page developer tools": opens the inspector port 9222. */
        boolean devTools = false;
        /** Paint rate asked of each browser; zero or below leaves the browser's own. */
        int browserFrameRate = 0;
        /** Page scroll steps for one wheel click. */
        int scrollNotches = 3;
    }

    private static volatile Values values = new Values();

    private WebGUIClientConfig() {}

    /** Reads the file, writing the defaults when there is none; an unreadable file keeps the defaults. */
    public static void load() {
        values = loadJson(FILE, Values.class, Values::new);
    }

    /** Reads config/{@code name} as JSON, writing the defaults when there is none; an unreadable file gives the defaults. */
    public static <T> T loadJson(String name, Class<T> type, Supplier<T> defaults) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(name);
        try {
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    T read = GSON.fromJson(in, type);
                    return read == null ? defaults.get() : read;
                }
            }
            T fresh = defaults.get();
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                GSON.toJson(fresh, out);
            }
            return fresh;
        } catch (IOException | JsonParseException e) {
            WebGUIMod.LOGGER.warn("webgui: could not read {} ({}); using the defaults", file, e.toString());
            return defaults.get();
        }
    }

    public static boolean allowPageAutoplay() {
        return values.allowPageAutoplay;
    }

    public static boolean askWhereToSaveDownloads() {
        return values.askWhereToSaveDownloads;
    }

    public static boolean devTools() {
        return values.devTools;
    }

    public static int browserFrameRate() {
        return values.browserFrameRate;
    }

    public static int scrollNotches() {
        return values.scrollNotches;
    }
}
