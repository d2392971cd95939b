package land.webgui.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import land.webgui.WebGUIMod;

import net.fabricmc.loader.api.FabricLoader;

/** The server's settings, kept in {@code config/webgui-server.json}. */
public final class WebviewServerConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "webgui-server.json";

    /** The file's fields; a missing field keeps its default. */
    static final class Values {
        /** Page (URL or page name) shown to each player who joins; empty for none. */
        String joinUrl = "";
        /** Page shown to a player who dies; empty for none. */
        String deathUrl = "";
        /** Address answering with the newest version as plain text; empty skips the check. */
        String updateCheckUrl = "";
    }

    private static volatile Values values = new Values();

    private WebviewServerConfig() {}

    /** Reads the file, writing the defaults when there is none; an unreadable file keeps the defaults. */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE);
        try {
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    Values read = GSON.fromJson(in, Values.class);
                    values = read == null ? new Values() : read;
                }
            } else {
                values = new Values();
                Files.createDirectories(file.getParent());
                try (Writer out = Files.newBufferedWriter(file)) {
                    GSON.toJson(values, out);
                }
            }
        } catch (IOException | JsonParseException e) {
            WebGUIMod.LOGGER.warn("webgui: could not read {} ({}); using the defaults", file, e.toString());
            values = new Values();
        }
    }

    public static String joinUrl() {
        return blankToEmpty(values.joinUrl);
    }

    public static String deathUrl() {
        return blankToEmpty(values.deathUrl);
    }

    public static String updateCheckUrl() {
        return blankToEmpty(values.updateCheckUrl);
    }

    private static String blankToEmpty(String s) {
        return s == null ? "" : s.strip();
    }
}
