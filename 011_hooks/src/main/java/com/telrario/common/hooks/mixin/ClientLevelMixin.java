/*
 * Forwards each chunk unload on the client to GameEvents.chunkUnloaded, with the level and the
 * chunk, before vanilla's unload body runs.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.GameEvents;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class ClientLevelMixin {
    /** A chunk unloading on the client. */
    @Inject(method = "unload", at = @At("HEAD"))
    private void telrarioHooks$onUnload(LevelChunk chunk, CallbackInfo ci) {
        // Casting through Object lets the mixin pass the ClientLevel it is merged into.
        GameEvents.chunkUnloaded((ClientLevel) (Object) this, chunk);
    }
}
