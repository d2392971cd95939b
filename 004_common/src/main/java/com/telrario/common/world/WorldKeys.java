package com.telrario.common.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Keys naming worlds: "sp:" plus a save folder for single-player, and
 * "mp:" plus an address and a dimension for servers.
 */
public final class WorldKeys {
    private WorldKeys() {}

    /** <b>Single-player</b>: the save folder. */
    public static String singlePlayer(String folder) {
        return "sp:" + folder;
    }

    /** <b>Multiplayer</b>: the server address and the dimension. */
    public static String server(String address, String dimension) {
        return "mp:" + address + '|' + dimension;
    }

    public static boolean isSinglePlayer(String worldKey) {
        return worldKey != null && worldKey.startsWith("sp:");
    }

    /**
     * The place of a key: everything before the last '|', with a server
     * address normalized.
     */
    public static String place(String tid) {
        if (tid == null || tid.isBlank()) return null;
        // A key without '|' is its own place. "mp:Host.:25565|minecraft:overworld" gives
        // "mp:host".
        int bar = tid.lastIndexOf('|');
        String place = bar < 0 ? tid : tid.substring(0, bar);
        return place.startsWith("mp:") ? "mp:" + normalizeAddress(place.substring(3)) : place;
    }

    /** The dimension after the last '|', or null if there is none. */
    public static String dimension(String worldKey) {
        if (worldKey == null) return null;
        int bar = worldKey.lastIndexOf('|');
        // A trailing '|' yields null, as does a key with no '|'.
        return bar < 0 || bar == worldKey.length() - 1 ? null : worldKey.substring(bar + 1);
    }

    /** Lower-cased host without trailing dots; the default port is dropped. */
    public static String normalizeAddress(String server) {
        if (server == null) return "";
        String address = server.trim().toLowerCase(Locale.ROOT);
        String port = "";
        int colon = address.lastIndexOf(':');
        // Only a single colon is taken as a port, so IPv6 addresses stay whole.
        if (colon > 0 && address.indexOf(':') == colon) {
            port = address.substring(colon);
            address = address.substring(0, colon);
        }
        while (address.endsWith(".")) address = address.substring(0, address.length() - 1);
        // The Minecraft default port is the same as no port.
        return port.equals(":25565") ? address : address + port;
    }

    /**
     * The key as a safe file name: lower case, other characters replaced by
     * single underscores; "unknown" if nothing is left.
     */
    public static String fileStem(String worldKey) {
        if (worldKey == null || worldKey.isBlank()) return "unknown";
        String p = worldKey.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
        // "mp:A B|x" becomes "mp_a_b_x".
        p = p.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return p.isBlank() ? "unknown" : p;
    }

    /** Whether the dimension is a Nether. */
    public static boolean isNether(String dimension) {
        String d = dimension;
        // Any dimension ending in "_nether" counts, whatever its namespace.
        return d != null && (d.equals("minecraft:the_nether") || d.endsWith("_nether"));
    }

    /**
     * The family of a dimension: "overworld" for the vanilla ones, otherwise
     * the path without a "_nether" or "_the_end" suffix.
     */
    public static String family(String dimension) {
        String s = dimension;
        // Without a colon the whole string is the path. "mod:deep_nether" gives "deep", and a
        // modded path "overworld" joins the vanilla family.
        String p = s.substring(s.indexOf(':') + 1);
        if (p.equals("overworld") || p.equals("the_nether") || p.equals("the_end")) return "overworld";
        if (p.endsWith("_nether")) return p.substring(0, p.length() - "_nether".length());
        if (p.endsWith("_the_end")) return p.substring(0, p.length() - "_the_end".length());
        return p;
    }

    /** The dimensions of the same family as current, in the given order. */
    public static List<String> linked(List<String> dimensions, String current) {
        if (current == null) return List.of();
        String peer = family(current);
        List<String> out = new ArrayList<>();
        for (String dimension : dimensions) if (family(dimension).equals(peer)) out.add(dimension);
        return Collections.unmodifiableList(out);
    }
}
