/*
 * Client-only mod entry that hooks client-command registration so each dispatcher the event offers
 * gets the click command.
 */
package com.telrario.common.feedback.neoforge;

import com.telrario.common.feedback.FeedbackClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** NeoForge entry: registers the {@code /telrario-click} client command that chat buttons run. */
@Mod(value = "telrario_feedback", dist = Dist.CLIENT)
public final class FeedbackNeoForge {
    public FeedbackNeoForge() {
        // Registration waits for the event, so the command exists only once
        // RegisterClientCommandsEvent is posted.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class,
                e -> e.getDispatcher().register(FeedbackClient.clickCommand()));
    }
}
