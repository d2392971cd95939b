package com.telrario.common.ui.icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Our own icons: a short list of map symbols plus the rules for storing an icon on a map point.
 *
 * <p>An icon is either one of {@link #MARKS} (a generic map symbol), an item id, a
 * {@code player:<name>} key or a {@code mob:<entity id>} key.
 *
 * <p>Drawing lives in {@link com.telrario.common.ui.icons.IconDraw}.
 */
public final class IconNames {
    private IconNames() {}

    /** The symbols we ship. */
    public static final List<String> MARKS = List.of(
            "flag", "house", "house_medieval", "house_modern", "house_cabin", "base", "tent", "camp",
            "castle", "ruins", "desert_temple", "jungle_temple", "dungeon", "mine", "storage",
            "farm", "farm_carrot", "farm_potato", "farm_beetroot", "farm_pumpkin", "farm_sugar_cane",
            "farm_cactus", "farm_bamboo", "farm_nether_wart", "farm_kelp", "farm_tree",
            "farm_pig", "farm_cow", "farm_sheep", "farm_chicken", "farm_bee", "farm_fish",
            "farm_iron", "farm_gold", "farm_trading", "farm_xp", "farm_creeper", "farm_skeleton",
            "farm_slime", "farm_blaze", "farm_enderman", "farm_spider",
            "windmill", "lighthouse", "harbor", "shipwreck", "bridge", "road",
            "portal", "end_portal", "spawn",
            "mountain", "forest", "lake", "island",
            "snowflake", "skull", "crystal", "crown", "trophy",
            "heart", "star", "shop", "bank", "arena", "quest", "grave", "broken_heart");

    /** A player; rest of the icon string is their name. */
    public static final String PLAYER = "player:";
    /** A mob; rest of the icon string is its entity id, e.g. {@code mob:minecraft:zombie}. */
    public static final String MOB = "mob:";

    /** Marks drawn in the caller's color — see {@link #tinted}. */
    private static final Set<String> TINTED = Set.of("flag");

    /** Longest icon string accepted. */
    private static final int MAX = 128;

    /** Most icons kept in the recent list. */
    public static final int RECENT = 16;

    public static boolean isMark(String icon) {
        return icon != null && MARKS.contains(icon);
    }

    public static boolean isPlayer(String icon) {
        return icon != null && icon.startsWith(PLAYER);
    }

    public static boolean isMob(String icon) {
        return icon != null && icon.startsWith(MOB);
    }

    /** Anything left must be a namespaced id. */
    public static boolean isItem(String icon) {
        // Only checks that a colon follows at least one character; the id's characters are not
        // validated here. "minecraft:stone" passes and ":stone" does not.
        return icon != null && !isPlayer(icon) && !isMob(icon) && icon.indexOf(':') > 0;
    }

    /** The bare username of a {@link #PLAYER} icon. */
    public static String playerName(String icon) {
        return isPlayer(icon) ? icon.substring(PLAYER.length()) : null;
    }

    /** The namespaced entity id — only for the {@link #MOB} shape. */
    public static String mobId(String icon) {
        return isMob(icon) ? icon.substring(MOB.length()) : null;
    }

    public static String player(String name) {
        return PLAYER + name;
    }

    public static String mob(String id) {
        return MOB + id;
    }

    /** Should a renderer color this mark with the given color? */
    public static boolean tinted(String icon) {
        return icon != null && TINTED.contains(icon);
    }

    /** A username's shape: 3 to 16 letters, digits or underscores. */
    public static boolean playerNameShaped(String name) {
        // Checked before the loop, so a length outside 3..16 is rejected without scanning.
        if (name == null || name.length() < 3 || name.length() > 16) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Brings an arbitrary icon to storing-shape, or null if there isn't one — name-shaped is for {@code player:}, id's for {@code mob:}. */
    public static String clean(String icon) {
        if (icon == null) {
            return null;
        }
        String t = icon.trim();
        // The MAX limit is applied after trimming, so surrounding spaces do not count against it.
        if (t.isEmpty() || t.length() > MAX) {
            return null;
        }
        // Prefixes match in any case. The player name keeps its original case, while mob ids,
        // marks and item ids are lowercased. Example: "Player:Steve" becomes "player:Steve".
        String lower = t.toLowerCase(Locale.ROOT);
        if (lower.startsWith(PLAYER)) {
            String name = t.substring(PLAYER.length());
            return playerNameShaped(name) ? player(name) : null;
        }
        if (lower.startsWith(MOB)) {
            String id = cleanId(lower.substring(MOB.length()));
            return id == null ? null : mob(id);
        }
        // Marks contain no colon, so they must be matched before cleanId, which would reject them.
        return isMark(lower) ? lower : cleanId(lower);
    }

    /** Exactly one colon, namespace and path nonempty, only id characters, slashes only in the path. */
    private static String cleanId(String s) {
        int colon = s.indexOf(':');
        // Rejects a missing or leading colon, a trailing colon and a second colon. Example:
        // "a:b:c" is rejected.
        if (colon <= 0 || colon == s.length() - 1 || s.indexOf(':', colon + 1) >= 0) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Uppercase is not accepted, so callers must lowercase first. A slash before the colon
            // fails, so "a/b:c" is rejected.
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == ':' || (c == '/' && i > colon);
            if (!ok) {
                return null;
            }
        }
        return s;
    }

    /**
     * The recent list with {@code icon} on top, cleaned, without duplicates and at most
     * {@link #RECENT} long.
     */
    public static List<String> remember(List<String> recent, String icon) {
        // The new icon counts toward RECENT. Older entries keep their order and are cleaned first,
        // so two spellings of one icon collapse into one.
        List<String> out = new ArrayList<>();
        String c = clean(icon);
        // A null or invalid icon leaves just the cleaned old list.
        if (c != null) {
            out.add(c);
        }
        if (recent != null) {
            for (String r : recent) {
                String rc = clean(r);
                if (rc != null && !out.contains(rc) && out.size() < RECENT) {
                    out.add(rc);
                }
            }
        }
        return out;
    }
}
