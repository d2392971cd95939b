package com.telrario.common.report;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The versions a report is measured against, and where they are found. */
public final class UpdateCheck {
    private UpdateCheck() {
    }

    /** One listing: its version and its link. */
    public record Site(String version, String url) {
    }

    /** The newest version, and each site's listing. */
    public record Latest(String latest, Site modrinth, Site curseforge) {
        /** The listing to quote: the first that carries the newest version, Modrinth before CurseForge. */
        public Site first() {
            // A site counts when its version is at least the latest; if neither does, any site is
            // returned, and the result is null if both are absent.
            if (modrinth != null && compare(modrinth.version(), latest) >= 0) {
                return modrinth;
            }
            if (curseforge != null && compare(curseforge.version(), latest) >= 0) {
                return curseforge;
            }
            // Null when both listings are absent.
            return modrinth != null ? modrinth : curseforge;
        }

        /** True when this site carries the newest version, so it is worth linking. */
        public boolean has(Site site) {
            return site != null && compare(site.version(), latest) >= 0;
        }
    }

    /** The update answer, or null when it is unreadable or names no latest version. */
    static Latest parse(String body) {
        try {
            // A null body is read as empty text and, like any non-object, yields null.
            JsonElement e = JsonParser.parseString(body == null ? "" : body);
            if (!e.isJsonObject()) {
                return null;
            }
            JsonObject answer = e.getAsJsonObject();
            String latest = str(answer, "latest");
            if (latest == null || latest.isBlank()) {
                return null;
            }
            return new Latest(latest, site(answer, "modrinth"), site(answer, "curseforge"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Site site(JsonObject answer, String key) {
        JsonElement entry = answer.get(key);
        if (entry != null && entry.isJsonObject()) {
            String version = str(entry.getAsJsonObject(), "version");
            String url = str(entry.getAsJsonObject(), "url");
            // Only the two real listings earn a link, so a bad answer can never put anything else behind the banner.
            if (version == null || url == null) {
                return null;
            }
            // Each prefix ends in a slash, so a host that only begins with these names does not
            // pass.
            if (url.startsWith("https://modrinth.com/") || url.startsWith("https://www.curseforge.com/")) {
                return new Site(version, url);
            }
            return null;
        }
        return null;
    }

    /** The answer when it is newer than what is installed, or null when it isn't or the installed version is unknown. */
    public static Latest newer(String installed, Latest latest) {
        if (latest == null) {
            return null;
        }
        // "unknown" counts as no installed version.
        if (installed == null || installed.isBlank() || installed.equals("unknown")) {
            return null;
        }
        // An equal version is not newer.
        return compare(latest.latest(), installed) > 0 ? latest : null;
    }

    /** True when the version is newer than the one installed. */
    public static boolean isNewer(String version, String installed) {
        if (version == null || version.isBlank() || installed == null || installed.isBlank() || installed.equals("unknown")) {
            return false;
        }
        return compare(version, installed) > 0;
    }

    /** The version with any "+" build metadata dropped. */
    public static String plain(String version) {
        if (version == null) {
            return null;
        }
        int plus = version.indexOf('+');
        return plus < 0 ? version : version.substring(0, plus);
    }

    /**
     * Segment-wise comparison on '.' and '-': numeric segments by value (so
     * 0.2.0 sorts below 0.10.0), numeric above non-numeric, and a release
     * above the prerelease of the same number.
     */
    public static int compare(String a, String b) {
        // Both arguments must be non-null, because plain(null) gives null and the split would then
        // throw. For example, "1.2.0-beta" against "1.2.0": the first three segments tie, and the
        // extra non-numeric "beta" makes the first lower.
        String[] pa = plain(a).split("[.-]");
        String[] pb = plain(b).split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            if (i >= pa.length) {
                return pb[i].matches("\\d+") ? -1 : 1;
            }
            if (i >= pb.length) {
                return pa[i].matches("\\d+") ? 1 : -1;
            }
            String x = pa[i], y = pb[i];
            // At most 18 digits, so parseLong can't overflow; longer digit runs are treated as
            // non-numeric.
            boolean nx = x.matches("\\d{1,18}"), ny = y.matches("\\d{1,18}");
            if (nx && ny) {
                int c = Long.compare(Long.parseLong(x), Long.parseLong(y));
                if (c != 0) {
                    return c;
                }
            } else if (!x.equals(y)) {
                // numeric segments sort above alphabetic, release above any prerelease
                if (nx) {
                    return 1;
                }
                if (ny) {
                    return -1;
                }
                // Plain String order, which is case-sensitive: "RC" sorts below "alpha".
                return x.compareTo(y) < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    private static String str(JsonObject o, String key) {
        JsonElement value = o.get(key);
        // Arrays and objects read as null; numbers and booleans read as their text.
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }
}
