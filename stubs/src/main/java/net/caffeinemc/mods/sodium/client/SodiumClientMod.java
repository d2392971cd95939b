// Stand-in for the legacy (1.8.9) Sodium port's mod class: its options and logger.
package net.caffeinemc.mods.sodium.client;

import net.caffeinemc.mods.sodium.client.gui.SodiumOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SodiumClientMod {
    private static final Logger LOGGER = LoggerFactory.getLogger("sodium");
    private static SodiumOptions options = new SodiumOptions();

    private SodiumClientMod() {}

    public static SodiumOptions options() {
        return options;
    }

    /** The start or a test replaces the loaded options. */
    public static void setOptions(SodiumOptions loaded) {
        options = loaded;
    }

    public static Logger logger() {
        return LOGGER;
    }
}
