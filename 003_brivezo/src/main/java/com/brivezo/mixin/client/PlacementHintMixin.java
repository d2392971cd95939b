package com.brivezo.mixin.client;

import com.brivezo.client.assist.PlaceHints;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overlays a pending placement hint on the state a block item places, on the client and the integrated server. */
@Mixin(BlockItem.class)
public class PlacementHintMixin {
    @Inject(method = "getPlacementState", at = @At("RETURN"), cancellable = true)
    private void buildprint$hintedState(BlockPlaceContext ctx, CallbackInfoReturnable<BlockState> cir) {
        cir.setReturnValue(PlaceHints.onPlacementState(ctx, cir.getReturnValue()));
    }
}
