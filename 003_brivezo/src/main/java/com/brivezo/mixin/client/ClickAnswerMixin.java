/*
 * Runs a hook at the start of the handler's acknowledgement method, so ClickAnswers is told about
 * every acknowledged sequence as it arrives.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.net.ClickAnswers;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells ClickAnswers when the server acknowledges predictions ({@code endPredictionsUpTo}) up to a sequence. */
@Mixin(BlockStatePredictionHandler.class)
public class ClickAnswerMixin {

    /**
     * HEAD placement means the handler's state is still as it was before this acknowledgement is
     * applied.
     */
    @Inject(method = "endPredictionsUpTo", at = @At("HEAD"))
    private void buildprint$answered(int sequence, ClientLevel level, CallbackInfo ci) {
        // The cast through Object is the usual mixin way to reach the target instance, which is
        // passed along with the sequence.
        ClickAnswers.answered((BlockStatePredictionHandler) (Object) this, sequence);
    }
}
