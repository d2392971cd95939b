/*
 * Checks that the client config takes scale from its TOML file: writing 0.5 and reloading gives
 * 0.5, while 3.0, outside the allowed range, reloads as the default 0.75 from the same file.
 */
package de.ixvano.wimtab.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
    @Test
    void wtJ8ScaleComesFromTheFileWithinItsRange(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("wimtab-client.toml");
        Files.writeString(file, "scale = 0.5\n");
        ClientConfig.SPEC.load(file);
        assertEquals(0.5F, ClientConfig.scale());
        Files.writeString(file, "scale = 3.0\n");
        ClientConfig.SPEC.load(file);
        assertEquals(0.75F, ClientConfig.scale(), "out of range gives the default");
    }
}
