// Stand-in for the legacy (1.8.9) Sodium port's stored options: the donation-prompt flag, written as JSON to
// config/sodium-options.json; read-only when the file could not be read.
package net.caffeinemc.mods.sodium.client.gui;

import com.google.gson.Gson;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Host;

public class SodiumOptions {
    public final Notifications notifications = new Notifications();
    private transient boolean readOnly;

    public static class Notifications {
        public boolean hasSeenDonationPrompt;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public static Path file() {
        return Host.gameDir().resolve("config").resolve("sodium-options.json");
    }

    public static void writeToDisk(SodiumOptions options) throws IOException {
        if (options.readOnly) throw new IllegalStateException("Config file is read-only");
        Files.writeString(file(), new Gson().toJson(options));
    }
}
