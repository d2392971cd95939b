package com.brivezo.schematic.migration;

import com.brivezo.Buildprint;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.persistence.PlacementEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrario.common.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads Litematica's placement JSONs ({@code data_dim_*} files) from all known
 * config locations (game dir + config dir, and their litematica/ subfolders)
 * and normalizes them into {@link PlacementEntry} records. The parser is
 * lenient: it walks the tree collecting any object that has a "schematic" key
 * and reads optional fields off it, instead of expecting a fixed schema.
 */
public final class LitematicaImporter {
    private LitematicaImporter() {}

    /** Known Litematica config roots; each may not exist. */
    static List<Path> candidateBaseDirs() {
        // Three fixed locations are checked in this order, and any of them may be missing. If two
        // of them resolve to the same directory, that directory is listed only once.
        Path game = Platform.gameDir();
        Path config = Platform.configDir();
        return Stream.of(game.resolve("litematica"), config.resolve("litematica"),
                game.resolve("config").resolve("litematica"))
                .map(p -> p.toAbsolutePath().normalize()).distinct().toList();
    }

    public static boolean isPresent() {
        for (Path base : candidateBaseDirs()) {
            // A directory only counts when it exists and holds a data_dim_ file within the same
            // depth of 3 that the scan uses.
            if (Files.isDirectory(base) && containsPlacementJson(base)) {
                return true;
            }
        }
        return false;
    }

    /** Sum of importable JSON placements without writing anything (preview). */
    public static int countAvailable() {
        int total = 0;
        for (Path base : candidateBaseDirs()) {
            if (!Files.isDirectory(base)) continue;
            // The depth of 3 matches containsPlacementJson, so detection, preview and import all
            // see the same set of files.
            try (Stream<Path> walk = Files.walk(base, 3)) {
                List<Path> files = walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"))
                        .toList();
                for (Path file : files) {
                    try {
                        // This counts parsed entries, not what mergeInto later reports as added.
                        // Parse errors never reach this catch; only read failures do.
                        total += parsePlacements(Files.readString(file)).size();
                    } catch (Exception ignored) {
                        // unreadable file: skipped in preview
                    }
                }
            } catch (Exception ignored) {
                // unreadable dir: skipped
            }
        }
        return total;
    }

    /** Scan everything and merge into MigrationStore. */
    public static int importAll() {
        int total = 0;
        for (Path base : candidateBaseDirs()) {
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> walk = Files.walk(base, 3)) {
                List<Path> files = walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"))
                        .toList();
                for (Path file : files) {
                    // importFile catches its own failures, so one bad file never stops the others.
                    // Files merged before a walk failure stay merged.
                    total += importFile(file);
                }
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed scanning Litematica dir {}", base, e);
            }
        }
        return total;
    }

    /** Lenient JSON walk: every object carrying a "schematic" string is a placement. Never throws. */
    public static List<PlacementEntry> parsePlacements(String json) {
        List<PlacementEntry> result = new ArrayList<>();
        // Null or blank input gives an empty list rather than an error.
        if (json == null || json.isBlank()) return result;
        try {
            JsonElement root = JsonParser.parseString(json);
            // If the walk throws partway, the entries collected so far are still returned.
            collect(root, result);
        } catch (Exception ignored) {
            // Malformed JSON: best-effort, return whatever was collected.
        }
        return result;
    }

    /** Litematica rotation value to Rotation (unknown values map to NONE). */
    static Placement.Rotation mapRotation(JsonElement el) {
        if (el == null || el.isJsonNull()) return Placement.Rotation.NONE;
        try {
            // getAsJsonPrimitive throws for arrays and objects, and the catch below maps those to
            // NONE.
            if (el.getAsJsonPrimitive().isNumber()) {
                // Masking wraps any int into 0..3: 5 becomes 1 (CW_90) and -1 becomes 3 (CW_270).
                return switch (el.getAsInt() & 3) {
                    case 1 -> Placement.Rotation.CW_90;
                    case 2 -> Placement.Rotation.CW_180;
                    case 3 -> Placement.Rotation.CW_270;
                    default -> Placement.Rotation.NONE;
                };
            }
            String s = el.getAsString().toUpperCase(Locale.ROOT);
            return switch (s) {
                case "CLOCKWISE_90", "CW_90", "ROTATE_90", "_90" -> Placement.Rotation.CW_90;
                case "CLOCKWISE_180", "CW_180", "ROTATE_180", "_180" -> Placement.Rotation.CW_180;
                // A quarter turn counterclockwise equals three quarter turns clockwise.
                case "COUNTERCLOCKWISE_90", "CCW_90", "ROTATE_270", "CW_270", "_270" -> Placement.Rotation.CW_270;
                default -> Placement.Rotation.NONE;
            };
        } catch (Exception ignored) {
            return Placement.Rotation.NONE;
        }
    }

    /** Litematica mirror value to a Mirror name. */
    static String mapMirror(JsonElement el) {
        if (el == null || el.isJsonNull()) return "NONE";
        try {
            if (el.getAsJsonPrimitive().isNumber()) {
                // Numbers are not masked here: only 1 and 2 are recognised and every other value
                // is NONE.
                return switch (el.getAsInt()) {
                    case 1 -> "LEFT_RIGHT";
                    case 2 -> "FRONT_BACK";
                    default -> "NONE";
                };
            }
            String s = el.getAsString().toUpperCase(Locale.ROOT);
            return switch (s) {
                case "LEFT_RIGHT", "LEFTRIGHT" -> "LEFT_RIGHT";
                case "FRONT_BACK", "FRONTBACK" -> "FRONT_BACK";
                default -> "NONE";
            };
        } catch (Exception ignored) {
            return "NONE";
        }
    }

    /** Derive a dimension id from a data_dim_ file name; null when not derivable. */
    static String dimensionFromFileName(String fileName) {
        String stem = fileName;
        if (stem.toLowerCase(Locale.ROOT).startsWith("data_dim_")) {
            // The prefix is matched without regard to case and always cut at its fixed length.
            stem = stem.substring("data_dim_".length());
        }
        int dot = stem.lastIndexOf('.');
        // Only the last extension is removed.
        if (dot >= 0) stem = stem.substring(0, dot);
        if (stem.isBlank()) return null;

        // "_" is the namespace/path separator (minecraft_the_end -> minecraft:the_end).
        int split = stem.indexOf('_');
        // Only the first underscore splits, so "minecraft_the_end" becomes "minecraft:the_end". A
        // stem with no underscore, or starting with one, is returned unchanged.
        return split > 0 ? stem.substring(0, split) + ":" + stem.substring(split + 1) : stem;
    }

    private static boolean containsPlacementJson(Path base) {
        try (Stream<Path> walk = Files.walk(base, 3)) {
            return walk.anyMatch(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int importFile(Path file) {
        try {
            // The world key is the parent directory's name, or "unknown" when the file has no
            // parent.
            String world = file.getParent() == null ? "unknown"
                    : file.getParent().getFileName().toString();
            String dimension = dimensionFromFileName(file.getFileName().toString());
            List<PlacementEntry> placements = parsePlacements(Files.readString(file));
            if (placements.isEmpty()) return 0;
            for (PlacementEntry p : placements) {
                // An entry's own dimension wins; the file name only fills in a missing one.
                if (p.dimension == null) p.dimension = dimension;
            }
            return MigrationStore.mergeInto(world, placements);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed importing Litematica placements from {}", file, e);
            return 0;
        }
    }

    /** Depth-first walk: every object with a primitive "schematic" field becomes a placement. */
    private static void collect(JsonElement element, List<PlacementEntry> out) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collect(child, out);
            }
        } else if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // Number and boolean values pass this check too; readString turns them into strings.
            if (obj.has("schematic") && obj.get("schematic").isJsonPrimitive()) {
                PlacementEntry entry = toEntry(obj);
                if (entry != null) out.add(entry);
            }
            // Children are still walked after a match, so nested placement objects are also
            // collected, each parent before its children.
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                collect(e.getValue(), out);
            }
        }
    }

    private static PlacementEntry toEntry(JsonObject obj) {
        String schematic = readString(obj, "schematic");
        if (schematic == null || schematic.isBlank()) return null;

        PlacementEntry e = new PlacementEntry();
        e.file = schematic;
        e.name = obj.has("name") ? readString(obj, "name") : "";
        if (e.name == null || e.name.isBlank()) {
            // Path.of throws on an invalid path string. That exception leaves collect and ends the
            // whole walk inside parsePlacements.
            e.name = SchematicLibrary.displayName(Path.of(schematic).getFileName().toString());
        }
        // A missing "enabled" key means visible.
        e.visible = !obj.has("enabled") || obj.get("enabled").getAsBoolean();

        // "pos" takes precedence over "origin". With neither key, or an unparseable value, the
        // origin fields are left as constructed.
        int[] pos = readPos(obj.has("pos") ? obj.get("pos") : obj.get("origin"));
        if (pos != null) {
            e.originX = pos[0];
            e.originY = pos[1];
            e.originZ = pos[2];
        }
        e.rotation = mapRotation(obj.get("rotation")).name();
        e.mirror = mapMirror(obj.get("mirror"));
        return e;
    }

    /** Position may be {x,y,z}, an [x,y,z] array, or a "x, y, z" string. */
    private static int[] readPos(JsonElement pos) {
        if (pos == null || pos.isJsonNull()) return null;
        try {
            if (pos.isJsonObject()) {
                JsonObject o = pos.getAsJsonObject();
                // A missing axis reads as 0.
                return new int[]{readInt(o, "x"), readInt(o, "y"), readInt(o, "z")};
            }
            if (pos.isJsonArray()) {
                JsonArray a = pos.getAsJsonArray();
                // Elements past the third are ignored. Shorter arrays fall through and yield null.
                if (a.size() >= 3) {
                    return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
                }
            }
            if (pos.isJsonPrimitive()) {
                // "10, 64 ,-3" splits into 10, 64 and -3. Spaces around the whole string make
                // parseInt fail, which yields null.
                String[] parts = pos.getAsString().split("\\s*,\\s*");
                if (parts.length >= 3) {
                    return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                }
            }
        } catch (Exception ignored) {
            // Unparseable position: no position is applied.
        }
        return null;
    }

    private static String readString(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        // getAsString throws for arrays and objects, and callers rely on their own catch.
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }

    private static int readInt(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        // A missing key gives 0. Non-numeric values throw and are caught in readPos.
        return el == null || el.isJsonNull() ? 0 : el.getAsInt();
    }
}
