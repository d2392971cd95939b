package com.brivezo.mixin.client;

import com.brivezo.client.net.ServerLag;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Every packet the client handles from the server tells {@link ServerLag} the server is alive. */
@Mixin(Connection.class)
public class ServerHeardMixin {

    @Inject(method = "genericsFtw", at = @At("HEAD"))
    private static void buildprint$heard(Packet<?> packet, PacketListener listener, CallbackInfo ci) {
        // The integrated server's own connections handle serverbound packets; only the client's count.
        if (listener.flow() == PacketFlow.CLIENTBOUND) ServerLag.heard();
    }
}
