package land.webgui.server;

import land.webgui.WebGUIClientConfig;

/** The server's settings, kept in {@code config/webgui-server.json}. */
public final class WebviewServerConfig {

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
        values = WebGUIClientConfig.loadJson(FILE, Values.class, Values::new);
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
