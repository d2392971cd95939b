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
        default void join() {}
        default void clientTick() {}
        default void serverTick() {}
        default void frame() {}
        /** A typed chat line starting with '/': return true if a command tree of this side took it. */
        default boolean command(String line) { return false; }
        default void chatReceived(String text) {}
        default void stop() {}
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

    /** Text drawn at a screen position: pieces drawn one after another on the same row join into one line. */
    public static void text(int x, int y, String s) {
        if (s == null || s.isBlank()) return;
        if (y == lastY && !DRAWN.isEmpty()) DRAWN.set(DRAWN.size() - 1, DRAWN.get(DRAWN.size() - 1) + " " + s.strip());
        else DRAWN.add(s.strip());
        lastY = y;
    }

    public static List<String> takeDrawn() {
        List<String> out = new ArrayList<>(DRAWN);
        DRAWN.clear();
        lastY = Integer.MIN_VALUE;
        return out;
    }
}
