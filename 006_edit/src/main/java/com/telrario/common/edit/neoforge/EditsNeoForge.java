/*
 * Client-only entry point linking the shared edit core to NeoForge's two event buses. The mod bus
 * delivers payload registration; the game bus delivers chat, tick and connection events, each
 * handed to static core calls.
 */
package com.telrario.common.edit.neoforge;

import com.telrario.common.edit.CommandFeedback;
import com.telrario.common.edit.Edits;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** NeoForge wiring for TelraRio edit, on the client only: installs the
 *  shared edit core, registers its payload channels, and forwards system chat
 *  filtering, client ticks and join/disconnect events to it. */
@Mod(value = "telrario_edit", dist = Dist.CLIENT)
public final class EditsNeoForge {

    public EditsNeoForge(IEventBus modBus) {
        // Runs before any listener is added, so channels it declares reach NeoForgeEditNet before
        // registration makes further declarations throw.
        Edits.install();

        modBus.addListener(RegisterPayloadHandlersEvent.class, NeoForgeEditNet::register);

        NeoForge.EVENT_BUS.addListener(ClientChatReceivedEvent.System.class, e -> {
            // A false result cancels the event, so that system message, whether chat or overlay,
            // is not shown.
            if (!CommandFeedback.allowGame(e.getMessage(), e.isOverlay())) {
                e.setCanceled(true);
            }
        });
        // Post fires after each client tick, so the core ticks once per tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> Edits.tick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            // The connection can be null here; the core call is then skipped rather than passed
            // null.
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) Edits.onJoin(conn);
        });
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null) Edits.onDisconnect(conn);
        });
    }
}
