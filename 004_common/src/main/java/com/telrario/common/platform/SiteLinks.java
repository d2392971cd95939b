package com.telrario.common.platform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Where in the game a link was clicked from, added to links to the site as
 * campaign tags.
 */
public final class SiteLinks {
    private SiteLinks() {}

    /** The in-game medium. */
    public static final String IN_GAME = "in-game";

    /** The chat medium. */
    public static final String CHAT = "chat";

    /**
     * {@code url} with a campaign naming {@code medium} (what surface) and
     * {@code modId}, or {@code url} unchanged.
     *
     * <p>Only links to the site are tagged, and only when not tagged already.
     */
    public static String tag(String url, String medium, String modId) {
        // Null passes through, and links to other hosts are returned untouched.
        if (url == null || !isSite(url)) return url;
        // Any existing utm_source counts as already tagged, even if the other tags are absent.
        if (url.contains("utm_source=")) return url;

        // The fragment must stay last, so the tags go before the '#'.
        int hash = url.indexOf('#');
        String before = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);

        String tags = "utm_source=minecraft&utm_medium=" + encode(medium)
                + "&utm_campaign=" + encode(modId);

        // A url with its own query must not get a second question mark.
        String join = before.indexOf('?') < 0 ? "?" : (before.endsWith("?") || before.endsWith("&") ? "" : "&");

        // For example, "/a?b=1#top" becomes "/a?b=1&utm_source=...#top". A trailing '?' or '&'
        // takes the tags directly.
        return before + join + tags + fragment;
    }

    /** True for the site's host and its subdomains, and nothing lookalike. */
    public static boolean isSite(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        // Only http and https links count; 8 and 7 are the prefix lengths.
        int start = lower.startsWith("https://") ? 8 : lower.startsWith("http://") ? 7 : -1;
        if (start < 0) return false;

        // The host ends at the first '/', '?', '#' or ':', so a port is not part of it.
        int end = start;
        while (end < lower.length() && "/?#:".indexOf(lower.charAt(end)) < 0) end++;
        String host = lower.substring(start, end);

        return host.equals("mods-home.example") || host.endsWith(".mods-home.example");
    }

    private static String encode(String s) {
        // Null becomes an empty value; form encoding turns spaces into '+'.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
