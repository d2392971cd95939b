// Stand-in for the legacy (1.8.9) Sodium port's options of one mod (one tab).
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

public record ModOptions(String name, List<Page> pages) {
}
