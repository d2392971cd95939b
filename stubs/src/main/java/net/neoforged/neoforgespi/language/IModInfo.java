// Stand-in for NeoForge SPI: one [[mods]] entry of a mod descriptor.
package net.neoforged.neoforgespi.language;

import java.util.Map;
import java.util.Optional;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version; its toString() is the version text. */
    Object getVersion();

    Map<String, Object> getModProperties();

    Optional<String> getLogoFile();

    IConfigurable getConfig();

    IModFileInfo getOwningFile();
}
