/*
 * Reports block changes in client-side chunks to GameEvents.blockChanged, with the position, the
 * previous state and the new state, once setBlockState has returned.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.GameEvents;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class LevelChunkBlockMixin {
    /** A block change in a chunk. Only a {@link ClientLevel} dispatches the event. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void telrario_hooks$onSetBlockState(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        // The return value of setBlockState is taken as the previous state, and a null return
        // produces no event.
        BlockState before = cir.getReturnValue();
        if (before == null || !GameEvents.wantsBlockChanges()) return;
        if (((LevelChunk) (Object) this).getLevel() instanceof ClientLevel level) {
            // The position is made immutable so that a mutable position the caller reuses can't
            // change under a listener.
            GameEvents.blockChanged(level, pos.immutable(), before, state);
        }
    }
}
