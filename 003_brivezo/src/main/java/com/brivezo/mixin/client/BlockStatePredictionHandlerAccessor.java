/*
 * Mixin accessor that exposes the prediction handler's private map of server-verified states,
 * keyed by long values, to other code in the mod.
 */
package com.brivezo.mixin.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the server-verified states the prediction handler keeps. */
@Mixin(BlockStatePredictionHandler.class)
public interface BlockStatePredictionHandlerAccessor {
    /**
     * The value type is a wildcard, so callers can read keys and size but receive values only as
     * Object.
     */
    @Accessor("serverVerifiedStates")
    Long2ObjectOpenHashMap<?> buildprint$serverVerifiedStates();
}
