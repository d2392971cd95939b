package land.webgui.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import land.webgui.WebGUIMod;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Pages the server serves itself: the {@code .html} files in {@code config/webgui/pages}, named by
 * their file name without the extension and sent as {@code data:} URLs.
 */
public final class WebviewAssets {

    /** A target with a scheme ({@code https:}, {@code data:}, ...) is a URL, not a page name. */
    private static final Pattern URL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");

    private static volatile Map<String, String> pages = Map.of();

    private WebviewAssets() {}

    public static void reload() {
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("webgui").resolve("pages");
        Map<String, String> read = new TreeMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    if (Files.isRegularFile(file) && name.endsWith(".html")) {
                        read.put(name.substring(0, name.length() - 5), Files.readString(file, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                WebGUIMod.LOGGER.warn("webgui: could not read the pages in {} ({})", folder, e.toString());
            }
        }
        pages = Map.copyOf(read);
    }

    /** How many pages are loaded. */
    public static int count() {
        return pages.size();
    }

    /** The URL to open for {@code target}: itself if it is a URL, a loaded page as a data: URL, else null. */
    public static String resolve(String target) {
        if (target == null || target.isBlank()) return null;
        if (URL.matcher(target).matches()) return target;
        String html = pages.get(target);
        return html == null ? null
                : "data:text/html;base64," + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
    }
}
