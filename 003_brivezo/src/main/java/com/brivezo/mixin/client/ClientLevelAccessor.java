/*
 * Invoker that lets other code call the client level's own prediction handler getter, which it
 * cannot reach directly.
 */
package com.brivezo.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {
    /**
     * Calls the getter on whichever level it is cast from.
     */
    @Invoker("getBlockStatePredictionHandler")
    BlockStatePredictionHandler buildprint$predictions();
}
