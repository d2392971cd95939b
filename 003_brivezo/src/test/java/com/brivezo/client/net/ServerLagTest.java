package com.brivezo.client.net;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.mixin.client.ServerHeardMixin;

import java.lang.reflect.Method;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.junit.jupiter.api.Test;

/** BB-F4: packets from the server feed ServerLag, so a silent server reads as frozen. */
class ServerLagTest {
    @Test
    void BB_F4_clientboundPacketsFeedTheFreezeWatch() throws Exception {
        Method heard = ServerHeardMixin.class.getDeclaredMethod("buildprint$heard", Packet.class, PacketListener.class,
                org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        heard.setAccessible(true);
        ServerLag.reset();
        heard.invoke(null, null, (PacketListener) () -> PacketFlow.CLIENTBOUND, null);
        assertFalse(ServerLag.frozen());
        Thread.sleep(ServerLag.QUIET_MS + 100);
        // The integrated server's own connections handle serverbound packets; they don't count.
        heard.invoke(null, null, (PacketListener) () -> PacketFlow.SERVERBOUND, null);
        assertTrue(ServerLag.frozen());
        ServerLag.reset();
    }
}
