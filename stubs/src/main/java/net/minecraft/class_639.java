// Stand-in for the game class net.minecraft.class_639 (a server address: host and port) under intermediary names.
package net.minecraft;

public record class_639(String host, int port) {
    /** Parses "host" or "host:port" (port 1..65535, default 25565); null when invalid. */
    public static class_639 method_2950(String address) {
        String a = address.trim();
        if (a.isEmpty() || a.contains(" ")) return null;
        int colon = a.lastIndexOf(':');
        if (colon < 0 || a.startsWith("[")) return new class_639(a, 25565);
        try {
            int port = Integer.parseInt(a.substring(colon + 1));
            if (port < 1 || port > 65535 || colon == 0) return null;
            return new class_639(a.substring(0, colon), port);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean method_36224(String address) { return method_2950(address) != null; }
}
