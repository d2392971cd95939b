// Stand-in for the legacy (1.8.9) Sodium port's config manager: the registered mods' options, applying and
// resetting their pending changes, and searching them by name.
package net.caffeinemc.mods.sodium.client.config;

import java.util.ArrayList;
import java.util.List;
import net.caffeinemc.mods.sodium.client.config.search.SearchQuerySession;
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions;
import net.caffeinemc.mods.sodium.client.config.structure.Option;
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup;
import net.caffeinemc.mods.sodium.client.config.structure.OptionPage;
import net.caffeinemc.mods.sodium.client.config.structure.Page;

public class ConfigManager {
    public static final ConfigManager CONFIG = new ConfigManager();

    private final List<ModOptions> modOptions = new ArrayList<>();

    /** The port (or a test) registers a mod's options. */
    public void registerModOptions(ModOptions options) {
        modOptions.add(options);
    }

    public List<ModOptions> getModOptions() {
        return modOptions;
    }

    private List<Option> allOptions() {
        List<Option> all = new ArrayList<>();
        for (ModOptions mod : modOptions) {
            for (Page page : mod.pages()) {
                if (page instanceof OptionPage optionPage) {
                    for (OptionGroup group : optionPage.groups()) all.addAll(group.options());
                }
            }
        }
        return all;
    }

    public void resetAllOptionsFromBindings() {
        allOptions().forEach(Option::resetFromBinding);
    }

    /** Rebuild dependencies are the renderer's; none exists here. */
    public void invalidateGlobalRebuildDependents() {
    }

    public SearchQuerySession startSearchQuery() {
        return new SearchQuerySession(allOptions().stream().map(Option.OptionNameSource::new).toList());
    }

    public void applyAllOptions() {
        for (Option option : allOptions()) {
            if (option.hasChanged()) option.applyChanges();
        }
    }

    public boolean anyOptionChanged() {
        return allOptions().stream().anyMatch(Option::hasChanged);
    }
}
