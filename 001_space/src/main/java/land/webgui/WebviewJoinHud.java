/*
 * Opens the server's configured join page for each player as they join.
 */
package land.webgui;

import land.webgui.server.WebviewAssets;
import land.webgui.server.WebviewServerConfig;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

/** Shows the server's join page to each player who joins. */
public final class WebviewJoinHud {

    private WebviewJoinHud() {}

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The setting is read at each join, so a reload takes effect. An empty or unknown page
            // resolves to null.
            String url = WebviewAssets.resolve(WebviewServerConfig.joinUrl());
            if (url != null) WebviewNetworking.open(handler.field_14140, url);
        });
    }
}
