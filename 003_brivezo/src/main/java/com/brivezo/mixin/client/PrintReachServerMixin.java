/*
 * Changes the reach slack that the integrated server passes to ServerPlayer.canInteractWithBlock
 * while it handles a use-item-on-block packet. PrintReach.singlePlayerSlack picks the value from
 * this listener's player and the game's own slack.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.PrintReach;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Widens the integrated server's use-on-block range check for the printer's single-player owner. */
@Mixin(ServerGamePacketListenerImpl.class)
public class PrintReachServerMixin implements PrintReach.SinglePlayerHook {
    @Shadow
    public ServerPlayer player;

    /**
     * index = 1 selects the double argument of canInteractWithBlock, the slack, and leaves the
     * BlockPos alone.
     */
    @ModifyArg(method = "handleUseItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;canInteractWithBlock(Lnet/minecraft/core/BlockPos;D)Z"), index = 1)
    private double buildprint$printerSlack(double slack) {
        return PrintReach.singlePlayerSlack(player, slack);
    }
}
