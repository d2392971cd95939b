package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telrario.common.config.SafeFiles;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the joined sync sessions on disk: each record holds the session code, the owner
 * secret if any, and the local bookkeeping for that session's builds. The file is kept readable
 * by its owner only.
 */
public final class SyncStore {

    /**
     * One remembered session. Gson fills the public fields by their serialized names.
     */
    public static final class Saved {
        public String code;
        @SerializedName("owner_secret")
        public String ownerSecret;
        /**
         * Builds placed by this user.
         */
        @SerializedName("own_builds")
        public Map<String, String> ownBuilds = new LinkedHashMap<>();
        /**
         * World aliases recorded for this session.
         */
        @SerializedName("world_aliases")
        public Map<String, String> worldAliases = new LinkedHashMap<>();
        /**
         * Builds marked as not placed here.
         */
        @SerializedName("not_here")
        public Map<String, String> notHere = new LinkedHashMap<>();
        /**
         * Builds bound to a place here.
         */
        @SerializedName("bound_places")
        public List<String> boundPlaces = new ArrayList<>();
        /**
         * Builds the user was already asked about.
         */
        @SerializedName("asked")
        public List<String> asked = new ArrayList<>();
        /**
         * Players seen in this session.
         */
        @SerializedName("known_players")
        public List<String> knownPlayers = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The file holds owner secrets, so only its owner may read or write it.
     */
    private static final Set<PosixFilePermission> OWNER_ONLY =
            Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);

    private SyncStore() {
    }

    /**
     * The remembered sessions, or an empty list when there are none or the file cannot be read.
     */
    public static List<Saved> load() {
        Path path = BuildprintPaths.sync();
        // No file yet means no remembered sessions.
        if (!Files.exists(path)) return new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(path)) {
            List<Saved> saved = GSON.fromJson(reader, new TypeToken<List<Saved>>() {
            }.getType());
            List<Saved> usable = new ArrayList<>();
            // Gson returns null for an empty file.
            if (saved == null) return usable;
            for (Saved s : saved) {
                // A record with no code has nothing a session can be rebuilt from.
                if (s == null || s.code == null || s.code.isBlank()) continue;
                // Gson leaves these null when the file omits them.
                if (s.ownBuilds == null) s.ownBuilds = new LinkedHashMap<>();
                if (s.worldAliases == null) s.worldAliases = new LinkedHashMap<>();
                if (s.notHere == null) s.notHere = new LinkedHashMap<>();
                if (s.boundPlaces == null) s.boundPlaces = new ArrayList<>();
                if (s.asked == null) s.asked = new ArrayList<>();
                usable.add(s);
            }
            return usable;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: could not read the remembered sync sessions", e);
            return new ArrayList<>();
        }
    }

    /**
     * Writes the remembered sessions through a temporary file, or deletes the file when there are
     * none. A failure is only logged.
     */
    public static void save(List<Saved> sessions) {
        Path path = BuildprintPaths.sync();
        try {
            // A null list throws here and, like every failure in save, is only logged.
            if (sessions.isEmpty()) {
                Files.deleteIfExists(path);
                return;
            }
            Files.createDirectories(path.getParent());
            // The temporary file is named after the target plus ".tmp" and sits beside it.
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            // The file is created and restricted before any secret is written, so where POSIX
            // permissions apply the content never sits in a file that others can read.
            restrictPermissions(temp);
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(sessions, writer);
            }
            SafeFiles.replace(temp, path);
            // Applied again to the final path, which is then owner-only whatever permissions it
            // had before.
            restrictPermissions(path);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("BuildPrint: could not remember the sync sessions", e);
        }
    }

    private static void restrictPermissions(Path path) {
        try {
            // An empty file is created first because permissions can only be set on a path that
            // exists.
            if (!Files.exists(path)) Files.createFile(path);
            // File stores without POSIX attributes keep their default permissions.
            if (Files.getFileStore(path).supportsFileAttributeView(PosixFileAttributeView.class)) {
                Files.setPosixFilePermissions(path, OWNER_ONLY);
            }
        } catch (Exception ignored) {
            // A failed permission change should not stop the save.
        }
    }
}
