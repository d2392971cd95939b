// Stand-in for FML's well-known folders: the game folder and its config folder (under Host.gameDir()).
package net.neoforged.fml.loading;

import java.nio.file.Path;
import net.minecraft.client.main.Host;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? Host.gameDir() : Host.gameDir().resolve(relative);
    }
}
