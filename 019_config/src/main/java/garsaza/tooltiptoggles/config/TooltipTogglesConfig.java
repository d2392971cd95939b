package garsaza.tooltiptoggles.config;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

/** Holds the mod's AutoConfig class and registers it. */
public final class TooltipTogglesConfig {

    private TooltipTogglesConfig() {
    }

    /** Registers the config with AutoConfig, which reads or writes {@code config/tooltiptoggles.json}. */
    public static void register() {
        AutoConfig.register(TooltipTogglesAutoConfig.class, GsonConfigSerializer::new);
    }

    /** The settings AutoConfig keeps and shows on the Mod Menu config screen. */
    @Config(name = "tooltiptoggles")
    public static class TooltipTogglesAutoConfig implements ConfigData {
    }
}
