/*
 * Runs at the start of a chunk's block-entity removal, while the block entity is still in the
 * level, and passes it to the unload listeners. Chunks of a non-client level are passed over.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.neoforge.NeoForgeHooks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A block entity leaving a client chunk is handed to the block-entity unload listeners before it goes. */
@Mixin(LevelChunk.class)
abstract class BlockEntityRemoveMixin {
    @Inject(method = "removeBlockEntity", at = @At("HEAD"))
    private void telrario_hooks$onRemove(BlockPos pos, CallbackInfo ci) {
        // The cast through Object lets this mixin class, which does not extend LevelChunk, use
        // itself as the chunk it is woven into.
        LevelChunk chunk = (LevelChunk) (Object) this;
        if (chunk.getLevel() instanceof ClientLevel level) {
            BlockEntity be = level.getBlockEntity(pos);
            // A position with no block entity, such as one already removed, reports nothing.
            if (be != null) NeoForgeHooks.blockEntityUnloaded(be, level);
        }
    }
}
