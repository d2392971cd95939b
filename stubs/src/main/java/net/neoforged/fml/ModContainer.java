// Stand-in for FML's ModContainer: a loaded mod with its mod bus and registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * Unlike FML's abstract ModContainer, this one is concrete and built straight from an id and a
 * bus; a registered config is only listed in configs and reported to the host, and nothing here
 * loads its file.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    public final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }

    public IEventBus getEventBus() { return eventBus; }

    /** Extension points (e.g. the config-screen factory) by their type. */
    public final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    public <T> void registerExtensionPoint(Class<T> type, T extension) { extensionPoints.put(type, extension); }

    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getCustomExtension(Class<T> type) { return java.util.Optional.ofNullable((T) extensionPoints.get(type)); }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
        net.minecraft.client.main.Host.registered("config " + type + " " + fileName);
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
    }
}
