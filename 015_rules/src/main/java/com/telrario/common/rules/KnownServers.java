package com.telrario.common.rules;

import java.util.List;
import java.util.Locale;

/**
 * Matches server addresses and brands against lists of hosts.
 */
public final class KnownServers {
    /** Hosts where maps are turned off. */
    public static final List<String> MAPS_OFF = List.of("hypixel.net");

    private KnownServers() {}

    /** Whether this address is Hypixel, or its brand is. */
    public static boolean isHypixel(String address, String brand) {
        return listed(List.of("hypixel.net"), address, brand);
    }

    /**
     * Whether the address is one of the hosts or a subdomain of one, or the brand names
     * the first label of one. Ports, case and a trailing dot are ignored.
     */
    public static boolean listed(List<String> hosts, String address, String brand) {
        String host = host(address);
        String named = brand == null ? "" : brand.toLowerCase(java.util.Locale.ROOT);
        for (String entry : hosts) {
            String h = host(entry);
            // Skipped because a null or blank address also becomes "" and would equal a blank
            // entry.
            if (h.isEmpty()) continue;
            // The dot keeps "mc.hypixel.net" matching and "nothypixel.net" not matching.
            if (host.equals(h) || host.endsWith("." + h)) return true;
            // Otherwise the brand may name the host's first label.
            int dot = h.indexOf('.');
            // For "hypixel.net" the label is "hypixel", and a brand containing it anywhere
            // matches. An entry without a dot never matches by brand.
            if (dot > 0 && named.contains(h.substring(0, dot))) return true;
        }
        return false;
    }

    /** Trimmed, lowercased, port stripped, trailing dot ignored. */
    private static String host(String address) {
        if (address == null) return "";
        String host = address.trim().toLowerCase(java.util.Locale.ROOT);
        // Everything after the last colon is dropped as a port: "mc.hypixel.net:25565" becomes
        // "mc.hypixel.net".
        int port = host.lastIndexOf(':');
        if (port >= 0) host = host.substring(0, port);
        return host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
    }
}
