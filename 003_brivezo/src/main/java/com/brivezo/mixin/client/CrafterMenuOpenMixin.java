package com.brivezo.mixin.client;

import com.brivezo.client.assist.CrafterSupport;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands an opening crafter menu to CrafterSupport; a menu it takes over is not shown. */
@Mixin(ClientPacketListener.class)
public class CrafterMenuOpenMixin {
    @Inject(method = "handleOpenScreen", at = @At("HEAD"), cancellable = true)
    private void buildprint$crafterMenu(ClientboundOpenScreenPacket packet, CallbackInfo ci) {
        if (CrafterSupport.handleMenuOpen(packet)) ci.cancel();
    }
}
