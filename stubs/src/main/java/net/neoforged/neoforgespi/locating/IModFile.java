// Stand-in for NeoForge SPI: a mod file (jar or class folder) with its contents and annotation scan.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.neoforgespi.language.ModFileScanData;

public interface IModFile {
    Path getFilePath();

    JarContents getContents();

    ModFileScanData getScanResult();
}
