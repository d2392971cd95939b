// Stand-in host: what the game and its two loaders hold between the start and the stand-ins (registries, output, hooks).
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Host {
    private Host() {}

    /** One side of the game (a naming scheme's world): started, ticked and drawn by the start. */
    public interface Game {
        /** Finds this side's mods on the class path, constructs their start classes and posts the setup events. */
        default void load() {}
        default void start() {}
        /** Before the first join: the game's loading overlay, then its title screen. */
        default void title() {}
        default void join() {}
        default void clientTick() {}
        default void serverTick() {}
        default void frame() {}
        /** A typed chat line starting with '/': return true if a command tree of this side took it. */
        default boolean command(String line) { return false; }
        default void chatReceived(String text) {}
        default void stop() {}
        /** Whether a screen of this side is open (the window's input then goes to it alone). */
        default boolean screenOpen() { return false; }
        /** A physical key (GLFW code) pressed (1) or released (0) in the window, with the held modifier bits. */
        default void key(int key, int action, int modifiers) {}
        /** The key's state in this side's game window (what its polls read), without its keyboard handler. */
        default void windowKey(int key, int action) {}
        /** The GLFW key a key mapping of this side is bound to, or -1 where it has none by that name. */
        default int boundKey(String mapping) { return -1; }
        /** The cursor moved to this GUI position. */
        default void mouseMove(double x, double y) {}
        /** A mouse button (0 left, 1 right, 2 middle) pressed (1) or released (0) at the cursor. */
        default void mouseButton(int button, int action, int modifiers) {}
        /** The wheel turned at the cursor. */
        default void scroll(double horizontal, double vertical) {}
        /** A character typed in the window. */
        default void typed(int codepoint, int modifiers) {}
        /** The legacy game's video settings are opened (002_gg's screen, as the legacy Sodium port opens it). */
        default void videoSettings() {}
    }

    public static final List<Game> GAMES = new ArrayList<>();
    /** What each mod registered, for the summary: mod id to lines. */
    public static final Map<String, List<String>> REGISTERED = new LinkedHashMap<>();
    /** Key mappings by name (translation key): pressing runs the hook, which holds the key down for one tick. */
    public static final Map<String, Runnable> KEYS = new LinkedHashMap<>();
    public static final List<Runnable> CLIENT_TICK = new ArrayList<>();
    public static final List<Runnable> SERVER_TICK = new ArrayList<>();
    public static final List<Runnable> AFTER_TICK = new ArrayList<>();
    public static final List<Runnable> FRAME = new ArrayList<>();
    public static final List<Consumer<String>> CHAT_LISTENERS = new ArrayList<>();
    public static final List<Runnable> SHUTDOWN = new ArrayList<>();
    /** Set by the start where there is a display: the game's window is then a native one (tests that load a game leave it off). */
    public static boolean nativeWindow;

    /** Set when the game is asked to stop (its Quit button): the start ends as at the end of input. */
    public static volatile boolean stopping;

    public static void stop() { stopping = true; }
    private static final List<String> DRAWN = new ArrayList<>();
    public static String currentMod = "?";
    /** Mixin configs and the mixin classes they name, for the summary. */
    public static final Map<String, List<String>> MIXINS = new LinkedHashMap<>();

    /** The folder the game runs in (config/ lies under it): -Dhost.gameDir, default ./run. */
    public static java.nio.file.Path gameDir() {
        java.nio.file.Path p = java.nio.file.Path.of(System.getProperty("host.gameDir", "run"));
        try {
            java.nio.file.Files.createDirectories(p.resolve("config"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return p;
    }

    /** Reads the mixin config at this class-path resource and records the classes it names. */
    public static void mixinConfig(String resource) {
        List<String> names = new ArrayList<>();
        try (java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                names.add("(missing config)");
            } else {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                String pkg = o.has("package") ? o.get("package").getAsString() + "." : "";
                for (String side : new String[] {"mixins", "client", "server"}) {
                    if (o.has(side)) for (com.google.gson.JsonElement e : o.getAsJsonArray(side)) names.add(pkg + e.getAsString());
                }
            }
        } catch (java.io.IOException e) {
            names.add("(unreadable: " + e + ")");
        }
        MIXINS.put(currentMod + ": " + resource, names);
    }

    public static void registered(String what) {
        REGISTERED.computeIfAbsent(currentMod, k -> new ArrayList<>()).add(what);
    }

    public static void key(String name, Runnable press) {
        KEYS.put(name, press);
        registered("key mapping " + name);
    }

    /** What the game shows in chat. */
    public static void chat(String line) {
        System.out.println("[chat] " + line);
    }

    /** Text drawn during the current frame, as its own line. */
    public static void text(String s) {
        if (s != null && !s.isEmpty()) DRAWN.add(s);
        lastY = Integer.MIN_VALUE;
    }

    private static int lastY = Integer.MIN_VALUE;

    /** A text drawn at a GUI position in a frame, by the side whose screen drew it (null: not known). */
    public record Placed(int x, int y, String text, Game side) {}

    /** The side whose open screen is being drawn; a click on one of its texts goes to that side alone. */
    public static Game drawing;

    private static final List<Placed> PLACED = new ArrayList<>();
    private static List<Placed> lastPlaced = List.of();

    /** Remembers where a text was drawn in this frame (the start's mouse lines click on it). */
    public static void place(int x, int y, String s) {
        if (s != null && !s.isBlank()) PLACED.add(new Placed(x, y, s, drawing));
    }

    /** The GUI point inside the first text drawn in the last frame that holds this one (6 pixels a character, 9 a line); null when none. */
    public static int[] placeOf(String text) {
        Placed p = placed(text);
        return p == null ? null : new int[] {p.x() + 6 * p.text().indexOf(text) + 3, p.y() + 4};
    }

    /** The side that drew the text placeOf finds; null when not known. */
    public static Game sideOf(String text) {
        Placed p = placed(text);
        return p == null ? null : p.side();
    }

    /** The first text drawn in the last frame that is this one, else the first that holds it. */
    private static Placed placed(String text) {
        for (Placed p : lastPlaced) if (p.text().equals(text)) return p;
        for (Placed p : lastPlaced) if (p.text().contains(text)) return p;
        return null;
    }

    /** The GLFW code of a physical key's name (key.keyboard.a, key.keyboard.left.shift, key.keyboard.f8), or -1. */
    public static int keyCode(String name) {
        if (!name.startsWith("key.keyboard.")) return -1;
        String k = name.substring(13);
        if (k.matches("[a-z0-9]")) return Character.toUpperCase(k.charAt(0));
        if (k.matches("f([1-9]|1[0-2])")) return 289 + Integer.parseInt(k.substring(1));
        String[] named = {"space", "32", "apostrophe", "39", "comma", "44", "minus", "45", "period", "46", "slash", "47",
            "semicolon", "59", "equal", "61", "left.bracket", "91", "backslash", "92", "right.bracket", "93", "grave.accent", "96",
            "escape", "256", "enter", "257", "tab", "258", "backspace", "259", "insert", "260", "delete", "261", "right", "262",
            "left", "263", "down", "264", "up", "265", "page.up", "266", "page.down", "267", "home", "268", "end", "269",
            "keypad.enter", "335", "left.shift", "340", "left.control", "341", "left.alt", "342", "right.shift", "344",
            "right.control", "345", "right.alt", "346"};
        for (int i = 0; i < named.length; i += 2) if (named[i].equals(k)) return Integer.parseInt(named[i + 1]);
        return -1;
    }

    /** Text drawn at a screen position: pieces drawn one after another on the same row join into one line. */
    public static void text(int x, int y, String s) {
        if (s == null || s.isBlank()) return;
        place(x, y, s.strip());
        if (y == lastY && !DRAWN.isEmpty()) DRAWN.set(DRAWN.size() - 1, DRAWN.get(DRAWN.size() - 1) + " " + s.strip());
        else DRAWN.add(s.strip());
        lastY = y;
    }

    public static List<String> takeDrawn() {
        List<String> out = new ArrayList<>(DRAWN);
        DRAWN.clear();
        lastY = Integer.MIN_VALUE;
        lastPlaced = List.copyOf(PLACED);
        PLACED.clear();
        return out;
    }
}
