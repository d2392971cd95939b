package com.telrario.common.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A save's id mark: {@code telrario.json} in the world folder, holding the id that TelraRio
 * files this world's data under.
 */
public final class SaveId {
    /** The id file's name, in the world folder. */
    public static final String FILE = "telrario.json";

    private static final Logger LOG = LoggerFactory.getLogger("TelraRio");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SaveId() {}

    /**
     * Everything about the open save: its id, the overworld's seed and game time, the folder's
     * birth, and every dimension's identifier.
     */
    public static SaveMatch.Save read(MinecraftServer server) {
        // The same absolute, normalized world folder that id() and renew() use, so all three read
        // and write one file.
        Path root = getRoot(server);
        ServerLevel overworld = server.overworld();
        List<String> dimensions = new ArrayList<>();

        for (ServerLevel level : server.getAllLevels()) {
            dimensions.add(level.dimension().identifier().toString());
        }

        // List.copyOf gives an unmodifiable list, so later changes to the local list can't reach
        // the Save.
        return new SaveMatch.Save(readId(root), overworld.getSeed(), overworld.getGameTime(), bornAt(root), List.copyOf(dimensions));
    }

    /** The open save's id, or null if its mark isn't there or can't be read. */
    public static String id(MinecraftServer server) {
        return readId(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
    }

    /** A new id for the open save, replacing whatever mark the folder had. Null if it couldn't be written. */
    public static String renew(MinecraftServer server) {
        // The file is rewritten whole, so any other fields the old mark held are gone afterwards.
        String id = UUID.randomUUID().toString();
        Path f = getRoot(server).resolve(FILE);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("about",
            "TelraRio's mods keep what belongs to this world (maps, waypoints) under this id, so another world with the same name never gets it. "
                + "Deleting this file is harmless: the seed finds it again.");

        try {
            Files.writeString(f, GSON.toJson(o), StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            LOG.warn("TelraRio couldn't write {}: {}", f, e.toString());
            return null;
        }
    }
    
    public static String levelName(MinecraftServer server) {
        return server.getWorldData().getLevelName();
    }

    private static Path getRoot(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    /** The id written in this folder's mark, or null if there is no mark, it can't be read, or its id is blank. */
    static String readId(Path root) {
        Path file = root.resolve(FILE);

        try {
            if (!Files.exists(file)) return null;

            // A top level that isn't an object throws here and is caught below, so it reads as no
            // mark.
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Any primitive is taken as text, so a numeric id such as 42 reads as "42".
            String id = json.has("id") && json.get("id").isJsonPrimitive() ? json.get("id").getAsString() : null;

            return id == null || id.isBlank() ? null : id;
        } catch (IOException | RuntimeException e) {
            LOG.warn("TelraRio couldn't read {}: {}", file, e.toString());
            return null;
        }
    }

    /** The folder's birth, in unix seconds, or 0 if it can't be told. */
    static long bornAt(Path root) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class);
            if (attributes.creationTime().equals(attributes.lastModifiedTime())) return 0L; // no distinct creation time to go by
            // Milliseconds truncated to seconds, e.g. 1700000000999 ms gives 1700000000.
            return attributes.creationTime().toMillis() / 1000L;
        } catch (IOException | RuntimeException e) {
            // A failure reads the same as an unknown birth, and SaveMatch ignores a 0.
            return 0L;
        }
    }
}
