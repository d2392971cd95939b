package com.telrario.common.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes what each world key is known by: its {@code id} and {@code seed}, and nothing
 * else.
 */
public final class SaveNotes {
    private static final Logger LOG = LoggerFactory.getLogger("TelraRio");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SaveNotes() {}

    /** Every known world's notes, read straight out of the file; empty if there is none or it can't be read. */
    public static Map<String, SaveMatch.Known> read(Path file) {
        try {
            // A missing file reads as no notes; unreadable json is handled inside parse.
            return Files.exists(file) ? parse(Files.readString(file, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        } catch (IOException e) {
            LOG.warn("TelraRio couldn't read {}: {}", file, e.toString());
            return new LinkedHashMap<>();
        }
    }

    /** Returns whether the file has actually been written. */
    public static boolean write(Path file, Map<String, SaveMatch.Known> notes) {
        try {
            // A bare file name has no parent, and then there is no folder to create.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, toJson(notes), StandardCharsets.UTF_8);
            
            return true;
        } catch (IOException e) {
            LOG.warn("TelraRio couldn't write {}: {}", file, e.toString());
            
            return false;
        }
    }

    static Map<String, SaveMatch.Known> parse(String json) {
        Map<String, SaveMatch.Known> out = new LinkedHashMap<>();

        try {
            JsonElement root = JsonParser.parseString(json);

            if (!root.isJsonObject()) return out;

            for (Map.Entry<String, JsonElement> world : root.getAsJsonObject().entrySet()) {
                // A malformed entry is skipped, not the whole file.
                if (!world.getValue().isJsonObject()) continue;

                JsonObject worldJson = world.getValue().getAsJsonObject();

                // The seed is required.
                if (!worldJson.has("seed") || !worldJson.get("seed").isJsonPrimitive()) continue;

                // The id is optional.
                String id = worldJson.has("id") && worldJson.get("id").isJsonPrimitive() ? worldJson.get("id").getAsString() : null;

                // A seed that isn't a number throws here; the catch below keeps only the worlds
                // already read.
                out.put(world.getKey(), new SaveMatch.Known(id, worldJson.get("seed").getAsLong()));
            }
        } catch (RuntimeException ignored) {} // notes that cannot be read are notes missed

        return out;
    }

    static String toJson(Map<String, SaveMatch.Known> notes) {
        JsonObject root = new JsonObject();
        
        notes.forEach((world, known) -> {
            JsonObject worldJson = new JsonObject();
            // A null id is written so that it reads back as null.
            worldJson.addProperty("id", known.id());
            worldJson.addProperty("seed", known.seed());
            root.add(world, worldJson);
        });

        return GSON.toJson(root);
    }
}
