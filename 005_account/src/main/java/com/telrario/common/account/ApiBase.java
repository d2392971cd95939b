package com.telrario.common.account;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves the backend a client should talk to.
 *
 * An override is used only when it is an {@code https} address, or an
 * {@code http} address on a loopback host, without user info.  Anything else
 * falls back to {@link #DEFAULT}.
 */
final class ApiBase {

    static final String DEFAULT = "https://api.backend.example";

    /**
     * URI.getHost returns IPv6 literals in brackets, so "[::1]" is the form that actually matches.
     */
    private static final Set<String> LOOPBACK = Set.of("localhost", "127.0.0.1", "[::1]", "::1");

    private ApiBase() {}

    /** The base to use, and -- when an override was refused -- what was
     *  refused, so the caller can warn with it. */
    record Choice(String base, boolean override, String rejected) { }

    static Choice choose(String override) {
        if (override == null || override.isBlank()) return new Choice(DEFAULT, false, null);
        String trimmed = override.trim().replaceAll("/+$", "");
        URI uri;
        try {
            uri = URI.create(trimmed);
        } catch (IllegalArgumentException e) {
            return new Choice(DEFAULT, false, "an unreadable address");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        // Relative or scheme-only strings have no host and are refused.
        if (host == null || host.isEmpty()) return new Choice(DEFAULT, false, "an unreadable address");
        // Refusals name only the host, never the rest of the address.
        if (uri.getRawUserInfo() != null) return new Choice(DEFAULT, false, host);
        boolean ok = scheme.equals("https")
            || (scheme.equals("http") && LOOPBACK.contains(host.toLowerCase(Locale.ROOT)));
        // The accepted override is used exactly as trimmed, with no further normalisation.
        return ok ? new Choice(trimmed, true, null) : new Choice(DEFAULT, false, host);
    }
}
