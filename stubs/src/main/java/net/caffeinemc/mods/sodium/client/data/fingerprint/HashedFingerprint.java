// Stand-in for the legacy (1.8.9) Sodium port's stored fingerprint: its timestamp (epoch seconds), read from
// config/sodium-fingerprint.json; null when there is none.
package net.caffeinemc.mods.sodium.client.data.fingerprint;

import com.google.gson.Gson;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Host;

public record HashedFingerprint(long timestamp) {
    public static Path file() {
        return Host.gameDir().resolve("config").resolve("sodium-fingerprint.json");
    }

    public static HashedFingerprint loadFromDisk() throws IOException {
        if (!Files.isRegularFile(file())) return null;
        try {
            return new Gson().fromJson(Files.readString(file()), HashedFingerprint.class);
        } catch (RuntimeException e) {
            throw new IOException("unreadable fingerprint", e);
        }
    }

    public static void writeToDisk(HashedFingerprint fingerprint) throws IOException {
        Files.writeString(file(), new Gson().toJson(fingerprint));
    }
}
