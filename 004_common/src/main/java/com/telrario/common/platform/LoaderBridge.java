package com.telrario.common.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Platform creates implementations by reflection, so each needs an accessible no-argument
 * constructor.
 */
public interface LoaderBridge {
    String loader();
    String loaderVersion();
    boolean isNeoForge();

    boolean isModLoaded(String modId);
    Optional<ModInfo> mod(String modId);
    List<ModInfo> mods();

    Path gameDir();
    Path configDir();

    /**
     * The bytes of a loaded mod's own icon. Empty when it ships none or it
     * cannot be read.
     */
    default Optional<byte[]> modIcon(String modId, int size) {
        return Optional.empty();
    }
}
