// Stand-in for AutoConfig's config holder: the loaded config of one class and its serializer.
package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public class ConfigHolder<T extends ConfigData> {
    private final Config definition;
    private final ConfigSerializer<T> serializer;
    private T config;

    ConfigHolder(Config definition, ConfigSerializer<T> serializer) {
        this.definition = definition;
        this.serializer = serializer;
        if (!load()) config = serializer.createDefault();
        save();
    }

    public Config getDefinition() {
        return definition;
    }

    public T getConfig() {
        return config;
    }

    /** Writes the config; false when it could not be written. */
    public boolean save() {
        try {
            serializer.serialize(config);
            return true;
        } catch (ConfigSerializer.SerializationException e) {
            return false;
        }
    }

    /** Reads the config again; false (config kept) when it could not be read. */
    public boolean load() {
        try {
            config = serializer.deserialize();
            return true;
        } catch (ConfigSerializer.SerializationException e) {
            return false;
        }
    }
}
