// Stand-in for the upstream Sodium workarounds: decides which driver workarounds apply from the probed adapters (none here).
package net.caffeinemc.mods.sodium.client.compatibility.workarounds;

import java.util.Set;

public class Workarounds {
    private static Set<String> active = Set.of();
    private static boolean initialized;

    public static void init() {
        active = Set.of();
        initialized = true;
        System.out.println("[Sodium] workarounds active: " + active);
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
