/*
 * Runs before the client opens a sign editor that the server asks for. It hands SignSupport the
 * sign position that SignCompat reads from the packet.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.SignSupport;
import com.brivezo.compat.SignCompat;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets SignSupport write the schematic's text into a sign it placed; the editor then stays closed. */
@Mixin(ClientPacketListener.class)
public class SignEditorOpenMixin {
    @Inject(method = "handleOpenSignEditor", at = @At("HEAD"), cancellable = true)
    private void buildprint$signText(ClientboundOpenSignEditorPacket packet, CallbackInfo ci) {
        // A true result cancels the vanilla handler, so no editor screen opens; on false the game
        // opens the editor as usual.
        if (SignSupport.handleEditorOpen(SignCompat.editorPos(packet))) ci.cancel();
    }
}
