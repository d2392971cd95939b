package com.telrario.common.account;

import com.telrario.common.platform.Platform;

import java.net.http.HttpRequest;

import net.minecraft.SharedConstants;

/**
 * Who this client is, told to TelraRio through a {@code User-Agent} and a
 * set of {@code X-Client-*} headers: mod name and version, game version, and
 * the loader and OS.
 */
public final class ClientInfo {

    private static final String H_NAME = "X-Client-Name";
    private static final String H_VERSION = "X-Client-Version";
    private static final String H_GAME = "X-Client-Game";
    private static final String H_PLATFORM = "X-Client-Platform";

    /** Resolved once per JVM. */
    private static final String GAME_VERSION = resolveGameVersion();
    /**
     * Both values are computed once, when the class is initialised.
     */
    private static final String PLATFORM = resolvePlatform();

    private final String name;
    private final String modVersion;
    private final String userAgent;

    /** {@code name} is the client's display name; {@code modId} looks the
     *  version up in the loader, falling back to "unknown". */
    public ClientInfo(String name, String modId) {
        this.name = name;
        this.modVersion = resolveModVersion(modId);
        // Takes the form "<name>/<modVersion> (Minecraft <game>; <loader> <loaderVersion>; <os>)".
        this.userAgent = name + "/" + modVersion
            + " (Minecraft " + GAME_VERSION + "; " + PLATFORM + ")";
    }

    public String name() { return name; }

    public String modVersion() { return modVersion; }

    public static String gameVersion() { return GAME_VERSION; }

    public static String platform() { return PLATFORM; }

    /**
     * Uses header(), which adds rather than replaces. Call this once per builder, or the headers
     * are sent twice.
     */
    public HttpRequest.Builder describe(HttpRequest.Builder builder) {
        return builder
            .header("User-Agent", userAgent)
            .header(H_NAME, name)
            .header(H_VERSION, modVersion)
            .header(H_GAME, GAME_VERSION)
            .header(H_PLATFORM, PLATFORM);
    }

    private static String resolveModVersion(String modId) {
        try {
            // Any lookup failure becomes "unknown", so constructing this never throws here.
            return Platform.modVersion(modId).orElse("unknown");
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String resolveGameVersion() {
        try {
            // Falls back to "unknown" if the game version cannot be read.
            return SharedConstants.getCurrentVersion().name();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Loader name and version plus the OS name, trimmed to 60 chars. */
    private static String resolvePlatform() {
        StringBuilder out = new StringBuilder();
        try {
            // NeoForge has its own loader id; everything else is the fabric family.
            String name = Platform.isNeoForge() ? "neoforge" : "fabric";
            // The version is looked up under "neoforge" or "fabricloader". When it is absent, only
            // the loader name is used.
            String loader = Platform
                .modVersion(Platform.isNeoForge() ? "neoforge" : "fabricloader").orElse(null);
            out.append(loader != null ? name + " " + loader : name);
        } catch (Exception e) {
            // If the version lookup threw, the loader name is still reported.
            out.append(Platform.isNeoForge() ? "neoforge" : "fabric");
        }
        try {
            String os = System.getProperty("os.name");
            if (os != null && !os.isBlank()) out.append("; ").append(os.trim());
        } catch (Exception ignored) { }
        String s = out.toString();
        // Capped at 60 characters so the header stays bounded. The cut may fall in the middle of a
        // word.
        return s.length() > 60 ? s.substring(0, 60) : s;
    }
}
