// Stand-in for the legacy (1.8.9) Sodium port's group of options.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

public record OptionGroup(List<Option> options) {
}
