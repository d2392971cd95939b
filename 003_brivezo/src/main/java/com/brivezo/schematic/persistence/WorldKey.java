package com.brivezo.schematic.persistence;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/** Placement keys of older versions. */
public final class WorldKey {

    private WorldKey() {}

    /**
     * The dimension-less key placements of the current server were once saved under,
     * {@code "mp:" + address}; null in single player or off any server.
     */
    public static String legacyMultiplayerKey() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hasSingleplayerServer()) return null;
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank()) return null;
        return "mp:" + server.ip;
    }
}
