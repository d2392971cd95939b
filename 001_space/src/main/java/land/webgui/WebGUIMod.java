/*
 * Fabric entry point for the common side: registers payload types before their server receivers,
 * hooks config, entity-binding and asset loading onto each server start, and queues an update
 * check once the server has started.
 */
package land.webgui;

import land.webgui.server.WebGUIUpdateChecker;
import land.webgui.server.WebviewAssets;
import land.webgui.server.WebviewDeathListener;
import land.webgui.server.WebviewServerConfig;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WebGUIMod implements ModInitializer {
    public static final String MOD_ID = "webgui";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        WebviewNetworking.registerPayloadTypes();
        WebviewNetworking.registerServerReceivers();

        // Runs again on every server start, before the server is up, so config, bindings and
        // assets are reloaded for each world.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            WebviewServerConfig.load();
            EntityBindingStore.load();
            WebviewAssets.reload();
        });

        EntityInteractionListener.register();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> WebGUIUpdateChecker.checkAsync());

        WebviewCommands.register();
        WebviewJoinHud.register();
        WebviewDeathListener.register();

        LOGGER.info("WebGUI common init (S2C payloads, commands).");
    }
}
