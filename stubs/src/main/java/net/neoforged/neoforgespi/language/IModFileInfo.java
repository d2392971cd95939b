// Stand-in for NeoForge SPI: a mod file's descriptor (neoforge.mods.toml) and the mods it declares.
package net.neoforged.neoforgespi.language;

import java.util.List;
import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IConfigurable getConfig();

    IModFile getFile();
}
