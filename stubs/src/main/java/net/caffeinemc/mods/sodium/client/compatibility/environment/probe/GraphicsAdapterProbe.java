// Stand-in for the upstream Sodium graphics adapter probe: no adapters can be queried here, so none are found.
package net.caffeinemc.mods.sodium.client.compatibility.environment.probe;

import java.util.List;

public class GraphicsAdapterProbe {
    private static List<String> adapters = List.of();

    public static void findAdapters() {
        adapters = List.of();
        System.out.println("[Sodium] graphics adapters found: " + adapters.size());
    }

    public static List<String> getAdapters() {
        return adapters;
    }
}
