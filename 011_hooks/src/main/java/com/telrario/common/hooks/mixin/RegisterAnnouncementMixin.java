package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.neoforge.NeoForgeForeignChannels;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Keeps the quiet and foreign channels out of the loader's own {@code minecraft:register} announcement;
 * {@link NeoForgeForeignChannels} announces them once the server shows a sign.
 */
@Mixin(targets = "net.neoforged.neoforge.network.registration.NetworkRegistry", remap = false)
abstract class RegisterAnnouncementMixin {
    @ModifyArg(method = "*", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/network/payload/MinecraftRegisterPayload;<init>(Ljava/util/Set;)V"), require = 0)
    private static Set<Identifier> telrario_hooks$withoutHidden(Set<Identifier> channels) {
        Set<Identifier> shown = new LinkedHashSet<>(channels);
        shown.removeIf(NeoForgeForeignChannels::hidden);
        return shown;
    }
}
