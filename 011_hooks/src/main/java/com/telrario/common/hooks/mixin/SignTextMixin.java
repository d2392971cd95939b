/*
 * While EchoedText is active, sign lines are returned as EchoedText copies instead of the stored
 * components. SignEditScreenMixin turns this on for the length of the edit screen's constructors.
 * Both the single-line getter and the all-lines getter are hooked, and either may be absent.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.EchoedText;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignText;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns copies of the sign's lines, made by {@link EchoedText}, while it is active.
 */
@Mixin(SignText.class)
abstract class SignTextMixin {
    @Inject(method = "getMessage(IZ)Lnet/minecraft/network/chat/Component;", at = @At("RETURN"), cancellable = true, require = 0)
    private void telrario_hooks$line(int line, boolean filtered, CallbackInfoReturnable<Component> cir) {
        // A null line is passed through as is rather than copied.
        if (EchoedText.active() && cir.getReturnValue() != null) cir.setReturnValue(EchoedText.copy(cir.getReturnValue()));
    }

    // Raw type: the return value may be a list or an array of lines.
    @Inject(method = "getMessages", at = @At("RETURN"), cancellable = true, require = 0)
    private void telrario_hooks$lines(boolean filtered, CallbackInfoReturnable cir) {
        if (!EchoedText.active()) return;
        Object lines = cir.getReturnValue();
        // A list result is replaced by a new list of copies; toList() makes that list
        // unmodifiable.
        if (lines instanceof List<?> list) {
            cir.setReturnValue(list.stream().map(c -> EchoedText.copy((Component) c)).toList());
        } else if (lines instanceof Component[] array) {
            Component[] out = new Component[array.length];
            for (int i = 0; i < array.length; i++) out[i] = EchoedText.copy(array[i]);
            cir.setReturnValue(out);
        }
    }
}
