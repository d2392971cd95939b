// Stand-in for NeoForge SPI: a table of a mod descriptor, read by key path.
package net.neoforged.neoforgespi.language;

import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
