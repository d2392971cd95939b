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

    @Override
    public void load() {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    MODS.put(o.get("id").getAsString(), o);
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        for (String kind : new String[] {"preLaunch", "main", "client", "modmenu"}) {
            for (Map.Entry<String, JsonObject> mod : MODS.entrySet()) {
                JsonObject eps = mod.getValue().getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(kind)) continue;
                Host.currentMod = mod.getKey();
                for (JsonElement e : eps.getAsJsonArray(kind)) {
                    String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                    Object instance = instantiate(value);
                    ENTRYPOINTS.computeIfAbsent(kind, k -> new ArrayList<>()).add(Map.entry(mod.getKey(), instance));
                    Host.registered(kind + " entrypoint " + value);
                    run(kind, instance);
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
