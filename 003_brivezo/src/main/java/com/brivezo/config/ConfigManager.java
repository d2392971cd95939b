/*
 * Exposes one shared ConfigFile for BuildprintConfig, built from the config path, the no-argument
 * constructor and sanitize; get, load and save each delegate straight to that handle.
 */
package com.brivezo.config;

import com.brivezo.BuildprintPaths;
import com.telrario.common.config.ConfigFile;

/**
 * The client config file: defaults-first load, sanitized through
 * {@link BuildprintConfig#sanitize()}.
 */
public final class ConfigManager {

    public static final ConfigFile<BuildprintConfig> FILE = ConfigFile.of(
            BuildprintPaths.config(), BuildprintConfig.class,
            BuildprintConfig::new, BuildprintConfig::sanitize);

    private ConfigManager() {}

    public static BuildprintConfig get() { return FILE.get(); }

    public static void load() { FILE.load(); }

    public static void save() { FILE.save(); }
}
