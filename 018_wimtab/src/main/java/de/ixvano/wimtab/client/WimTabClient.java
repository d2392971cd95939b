/*
 * Client-only entry point that registers the client config and wraps the vanilla tab-list GUI
 * layer, so the custom list is tried before the vanilla one.
 */
package de.ixvano.wimtab.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-Einstieg: registriert die Client-Config und legt die eigene TAB-Liste
 * über die Vanilla-Ebene; ohne eigene Liste zeichnet die Vanilla-Ebene.
 */
@Mod(value = "wimtab", dist = Dist.CLIENT)
public final class WimTabClient {

    public WimTabClient(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "wimtab-client.toml");
        modBus.addListener(RegisterGuiLayersEvent.class, event ->
            event.wrapLayer(VanillaGuiLayers.TAB_LIST, vanilla -> (graphics, delta) -> {
                // The wrapper keeps the vanilla layer's place in the layer order. When
                // TabOverlay.render returns false nothing has been drawn, so the vanilla list
                // renders as usual.
                if (!TabOverlay.render(graphics)) {
                    vanilla.render(graphics, delta);
                }
            }));
    }
}
