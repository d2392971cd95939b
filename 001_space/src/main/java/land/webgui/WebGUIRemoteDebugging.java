package land.webgui;

/**
 * The page inspector's debugging port: asked for with {@code -Dwebgui.remoteDebuggingPort=<port>},
 * and the one the runtime was started with.
 */
public final class WebGUIRemoteDebugging {

    private static volatile int started;

    private WebGUIRemoteDebugging() {}

    /** The port in use once started, else the one asked for; zero or below when none. */
    public static int port() {
        return started > 0 ? started : Integer.getInteger("webgui.remoteDebuggingPort", 0);
    }

    public static void started(int port) {
        started = port;
    }
}
