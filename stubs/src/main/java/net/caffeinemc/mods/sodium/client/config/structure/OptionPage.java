// Stand-in for the legacy (1.8.9) Sodium port's page of option groups.
package net.caffeinemc.mods.sodium.client.config.structure;

import java.util.List;

public class OptionPage extends Page {
    private final List<OptionGroup> groups;

    public OptionPage(String name, List<OptionGroup> groups) {
        super(name);
        this.groups = groups;
    }

    public List<OptionGroup> groups() {
        return groups;
    }
}
