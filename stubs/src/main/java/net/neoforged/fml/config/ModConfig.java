// Stand-in for FML's ModConfig: one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type { LOCAL, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public IConfigSpec getSpec() { return spec; }

    public String getModId() { return container.getModId(); }

    public String getFileName() { return fileName; }

    /**
     * This always resolves under the game folder's config folder, even for SERVER configs, which
     * NeoForge keeps in each world's own folder.
     */
    public Path getFullPath() { return net.minecraft.client.main.Host.gameDir().resolve("config").resolve(fileName); }
}
