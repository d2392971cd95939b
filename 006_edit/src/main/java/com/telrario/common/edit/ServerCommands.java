package com.telrario.common.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Checks which commands the connected server offers.
 */
final class ServerCommands {

    private ServerCommands() {}

    /** False while disconnected or when the tree cannot be read. */
    static boolean has(Minecraft mc, String literal) {
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return false;
        try {
            // Only top-level literals of the command tree are checked.
            return connection.getCommands().getRoot().getChild(literal) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
