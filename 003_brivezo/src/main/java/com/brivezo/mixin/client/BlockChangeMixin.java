package com.brivezo.mixin.client;

import com.brivezo.client.WorldFingerprints;
import com.brivezo.client.contents.ContainerChecks;
import com.brivezo.client.contents.ContainerSightings;
import com.brivezo.client.edit.EditorController;
import com.brivezo.schematic.compare.DiffService;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards client block updates to the diff markers, world fingerprints, editor and container caches. */
@Mixin(ClientLevel.class)
public abstract class BlockChangeMixin {

    /**
     * Runs at the end of setBlocksDirty, once per client block update, with both the old and the
     * new state.
     */
    @Inject(method = "setBlocksDirty", at = @At("TAIL"))
    private void buildprint$onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        try {
            ClientLevel level = (ClientLevel) (Object) this;
            // Diff markers and fingerprints hear about every update, state-only ones included; the
            // editor and container caches hear only when the block type changes.
            DiffService.onBlockChanged(level, pos);
            WorldFingerprints.onBlockChanged(level, pos);
            // Compares Block, not BlockState, so a rotated or powered container keeps what was
            // remembered about it.
            if (oldState.getBlock() != newState.getBlock()) {
                EditorController.onBlockChanged(pos);
                // A block that changed type drops whatever was remembered about it as a container.
                String dim = level.dimension().identifier().toString();
                ContainerChecks.forget(dim, pos);
                ContainerSightings.forget(dim, pos);
            }
        } catch (Throwable ignored) {
            // Never let this bookkeeping break world updates.
        }
    }
}
