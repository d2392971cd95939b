// Stand-in host: the Fabric loader's part (fabric.mod.json entrypoints and mixin configs) and the game under intermediary names.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IntermediaryGame implements Host.Game {
    /** Entrypoint instances by kind (preLaunch, main, client, modmenu, ...), each with its mod id. */
    public static final Map<String, List<Map.Entry<String, Object>>> ENTRYPOINTS = new LinkedHashMap<>();
    /** Mod ids found, with their descriptors. */
    public static final Map<String, JsonObject> MODS = new LinkedHashMap<>();

    /** The integrated server's command tree (intermediary side), its server and the local player's server side. */
    public static final com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> COMMANDS = new com.mojang.brigadier.CommandDispatcher<>();
    public static net.minecraft.server.MinecraftServer server;
    public static net.minecraft.class_3222 player;

    @Override
    public void load() {
        if (Host.GAMES.contains(this) && !(getClass().getClassLoader() instanceof net.fabricmc.loader.impl.launch.knot.KnotClassLoader)) {
            // In the start, as under Knot: the game and the mods come from a loader applying all mods' mixin configs
            // (made by MojangGame where it loads first), made before the client is first loaded; that loader's game takes this one's place.
            Host.Game game = (Host.Game) net.fabricmc.loader.impl.launch.knot.KnotClassLoader.game(getClass().getName(), mixinConfigs().toArray(new String[0]));
            Host.GAMES.set(Host.GAMES.indexOf(this), game);
            game.load();
            return;
        }
        net.minecraft.class_310.boot();
        MODS.putAll(descriptors());
        // Velratro's relay, update and presence settings point at the local relay stand-in.
        if (MODS.containsKey("velratro")) relay.VelratroRelay.startFor(Host.gameDir());
        for (String kind : new String[] {"preLaunch", "main", "client", "modmenu"}) {
            for (Map.Entry<String, JsonObject> mod : MODS.entrySet()) {
                JsonObject eps = mod.getValue().getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(kind)) continue;
                Host.currentMod = mod.getKey();
                for (JsonElement e : eps.getAsJsonArray(kind)) {
                    String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    try {
                        Object instance = instantiate(value);
                        ENTRYPOINTS.computeIfAbsent(kind, k -> new ArrayList<>()).add(Map.entry(mod.getKey(), instance));
                        Host.registered(kind + " entrypoint " + value);
                        run(kind, instance);
                        if (kind.equals("modmenu")) modMenu(mod.getKey(), instance);
                    } catch (RuntimeException | LinkageError ex) {
                        // The real loader stops the game here; the start reports it and goes on with the other mods.
                        Host.registered("FAILED " + kind + " entrypoint " + value + ": " + ex);
                    }
                }
            }
        }
        for (Map.Entry<String, JsonObject> mod : MODS.entrySet()) {
            Host.currentMod = mod.getKey();
            JsonArray mixins = mod.getValue().getAsJsonArray("mixins");
            if (mixins == null) continue;
            for (JsonElement m : mixins) {
                Host.mixinConfig(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            }
        }
        // Sodium (SmoothGL): its world renderer and the classes its mixins patch load through the mixin-applying loader.
        if (MODS.containsKey("sodium")) {
            Host.currentMod = "sodium";
            List<String> configs = new ArrayList<>();
            for (JsonElement m : MODS.get("sodium").getAsJsonArray("mixins")) configs.add(m.getAsString());
            net.fabricmc.loader.impl.launch.knot.KnotClassLoader.start("net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", configs.toArray(new String[0]));
        }
        heldKeys();
    }

    /** The mixin configs the Fabric mods' descriptors name. */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : descriptors().values()) {
            if (mod.has("mixins")) for (JsonElement m : mod.getAsJsonArray("mixins")) configs.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
        }
        return configs;
    }

    private static Map<String, JsonObject> descriptors() {
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(IntermediaryGame.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    mods.put(o.get("id").getAsString(), o);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return mods;
    }

    /**
     * The window's keys that mods poll (InputUtil's key-held check): "key key.keyboard.right.shift" holds the key
     * for one tick. Names taken by a mod's key mapping stay theirs.
     */
    private static void heldKeys() {
        Map<String, Integer> keys = new LinkedHashMap<>();
        for (char c = 'a'; c <= 'z'; c++) keys.put(String.valueOf(c), (int) Character.toUpperCase(c));
        for (char c = '0'; c <= '9'; c++) keys.put(String.valueOf(c), (int) c);
        for (int i = 1; i <= 12; i++) keys.put("f" + i, org.lwjgl.glfw.GLFW.GLFW_KEY_F1 + i - 1);
        String[] names = {"space", "tab", "enter", "escape", "backspace", "up", "down", "left", "right", "grave.accent",
            "left.shift", "right.shift", "left.control", "right.control", "left.alt", "right.alt"};
        int[] codes = {org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE, org.lwjgl.glfw.GLFW.GLFW_KEY_TAB, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
            org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE, org.lwjgl.glfw.GLFW.GLFW_KEY_UP,
            org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT,
            org.lwjgl.glfw.GLFW.GLFW_KEY_GRAVE_ACCENT, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT,
            org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT,
            org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT};
        for (int i = 0; i < names.length; i++) keys.put(names[i], codes[i]);
        for (Map.Entry<String, Integer> k : keys.entrySet()) {
            int code = k.getValue();
            Host.KEYS.putIfAbsent("key.keyboard." + k.getKey(), () -> net.minecraft.class_3675.HELD.add(code));
        }
        Host.AFTER_TICK.add(net.minecraft.class_3675.HELD::clear);
    }

    @Override
    public void start() {
        clientStarted();
        // The Mojang-named side's server is shared unless this game came from the mixin-applying loader (its own classes).
        boolean sameClasses = MojangGame.class.getClassLoader() == IntermediaryGame.class.getClassLoader();
        server = sameClasses && MojangGame.server != null ? MojangGame.server : new net.minecraft.server.MinecraftServer();
        Host.currentMod = "server";
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null, net.minecraft.class_2170.class_5364.field_25421);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    @Override
    public void join() {
        player = new net.minecraft.class_3222(server, java.util.UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null) client.field_1687 = new net.minecraft.class_638();
        if (client.field_1724 == null) client.field_1724 = new net.minecraft.class_746();
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.connect(player);
        Host.currentMod = "server";
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new net.minecraft.class_3244(player),
            payload -> net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, payload), server);
    }

    /** Mod Menu's "Configure" button of a mod, as a key: opens the mod's config screen over the open one. */
    private static void modMenu(String modId, Object instance) {
        var factory = ((com.terraformersmc.modmenu.api.ModMenuApi) instance).getModConfigScreenFactory();
        Host.key("modmenu.configure." + modId, () -> {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            client.method_1507(factory.create(client.field_1755));
        });
    }

    /** The client has started: the Fabric CLIENT_STARTED listeners run. */
    private static void clientStarted() {
        Host.currentMod = "client";
        try {
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(net.minecraft.class_310.method_1551());
        } catch (RuntimeException | LinkageError e) {
            // The real game stops here; the start reports it and goes on.
            System.out.println("[host] client started listener failed: " + e);
        }
    }

    /** One frame: the HUD elements, then the open screen and its after-render listeners, through a draw context whose text goes to Host.text. */
    @Override
    public void frame() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_332 g = new net.minecraft.class_332();
        net.minecraft.class_9779 tick = new net.minecraft.class_9779();
        try {
            net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry.render(g, tick);
        } finally {
            net.minecraft.class_437 screen = client.field_1755;
            if (screen != null) {
                screen.method_25394(g, 0, 0, 0f);
                net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.afterRender(screen).invoker().afterRender(screen, g, 0, 0, 0f);
            }
        }
    }

    @Override
    public void clientTick() {
        net.minecraft.class_310.method_1551().runTasks();
    }

    @Override
    public boolean command(String line) {
        String input = line.substring(1);
        String root = input.split(" ", 2)[0];
        if (COMMANDS.getRoot().getChild(root) == null) return false;
        try {
            COMMANDS.execute(input, new net.minecraft.class_2168(server, player, 4));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            Host.chat(e.getMessage());
        }
        return true;
    }

    private static Object instantiate(String value) {
        try {
            return Class.forName(value.split("::")[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("entrypoint " + value + " cannot be constructed", e);
        }
    }

    /** Calls the entrypoint's start method the way the loader does for its kind. */
    private static void run(String kind, Object instance) {
        switch (kind) {
            case "preLaunch" -> ((net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint) instance).onPreLaunch();
            case "main" -> ((net.fabricmc.api.ModInitializer) instance).onInitialize();
            case "client" -> ((net.fabricmc.api.ClientModInitializer) instance).onInitializeClient();
            default -> { }
        }
    }
}
