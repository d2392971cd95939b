package land.webgui;

import land.webgui.browser.BrowserBoot;

import net.fabricmc.api.ClientModInitializer;

/** The client entrypoint: pages the server opens become the session's page, and the browser runtime starts. */
public final class WebGUIClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        WebviewNetworking.registerClientReceivers();
        // Before any page is created: this is the call that starts the engine.
        BrowserBoot.start();
    }
}
