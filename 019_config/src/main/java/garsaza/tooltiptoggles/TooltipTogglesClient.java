package garsaza.tooltiptoggles;

import garsaza.tooltiptoggles.config.TooltipTogglesConfig;

import net.fabricmc.api.ClientModInitializer;

/** Client entrypoint: the config is registered before Mod Menu can open its screen. */
public class TooltipTogglesClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        TooltipTogglesConfig.register();
    }
}
