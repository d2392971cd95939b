package land.webgui.server;

import land.webgui.WebviewNetworking;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

import net.minecraft.class_3222;

/** A player who dies loses the page they were shown, and gets the death page if one is set. */
public final class WebviewDeathListener {

    private WebviewDeathListener() {}

    public static void register() {
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (!(entity instanceof class_3222 player)) return;
            WebviewNetworking.close(player);
            String url = WebviewAssets.resolve(WebviewServerConfig.deathUrl());
            if (url != null) WebviewNetworking.open(player, url);
        });
    }
}
