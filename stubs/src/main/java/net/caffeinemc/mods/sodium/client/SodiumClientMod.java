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

    /** As the port does for the legacy game's video settings button: its options (the game's VSync) registered once,
     *  then its video settings screen (002_gg's, looked up by name) opened over the open screen. */
    public static void openVideoSettings(net.minecraft.client.Minecraft mc) {
        if (net.caffeinemc.mods.sodium.client.config.ConfigManager.CONFIG.getModOptions().isEmpty()) {
            var vsync = new net.caffeinemc.mods.sodium.client.config.structure.BooleanOption("VSync", "Waits for the screen between frames",
                () -> true, () -> mc.f_58088711.enableVsync, v -> mc.f_58088711.enableVsync = v);
            net.caffeinemc.mods.sodium.client.config.ConfigManager.CONFIG.registerModOptions(new net.caffeinemc.mods.sodium.client.config.structure.ModOptions(
                "Sodium", java.util.List.of(new net.caffeinemc.mods.sodium.client.config.structure.OptionPage("General",
                    java.util.List.of(new net.caffeinemc.mods.sodium.client.config.structure.OptionGroup(java.util.List.of(vsync)))))));
        }
        try {
            Class<?> screen = Class.forName("net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen", true, SodiumClientMod.class.getClassLoader());
            mc.m_52715402((net.minecraft.unmapped.C_85740840) screen.getMethod("createScreen", net.minecraft.unmapped.C_85740840.class)
                .invoke(null, mc.legacyScreen));
        } catch (ReflectiveOperationException e) {
            LOGGER.warn("no video settings screen: {}", e.toString());
        }
    }
}
