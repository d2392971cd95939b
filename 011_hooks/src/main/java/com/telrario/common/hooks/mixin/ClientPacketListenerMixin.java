/*
 * Reports what the client's packet listener handles to GameEvents: login and respawn as arrivals,
 * the local player's death, and each command sent. A respawn is bracketed by two injections: the
 * head one stores the current local player in a field, and the tail one reads and clears it, so
 * the replaced player can be reported with the new one.
 */
package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.GameEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Arrivals (login and respawn), respawns, the local player's death and sent commands, as the client handles them. */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    /** The local player the respawn packet replaces. */
    @Unique private LocalPlayer telrario_hooks$before;

    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void telrario_hooks$onLogin(ClientboundLoginPacket packet, CallbackInfo ci) {
        GameEvents.arrived(packet.commonPlayerSpawnInfo(), true);
    }

    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void telrario_hooks$beforeRespawn(ClientboundRespawnPacket packet, CallbackInfo ci) {
        telrario_hooks$before = Minecraft.getInstance().player;
    }

    @Inject(method = "handleRespawn", at = @At("TAIL"))
    private void telrario_hooks$onRespawn(ClientboundRespawnPacket packet, CallbackInfo ci) {
        LocalPlayer before = telrario_hooks$before;
        // Cleared before any listener runs, so the replaced player is not kept referenced after
        // this respawn.
        telrario_hooks$before = null;
        GameEvents.arrived(packet.commonPlayerSpawnInfo(), false);
        // The respawn event is built only when something listens and a player existed before; the
        // last argument is true when the replaced player was no longer alive.
        if (GameEvents.wantsRespawns() && before != null)
            GameEvents.respawned(before, Minecraft.getInstance().player, !before.isAlive());
    }

    @Inject(method = "handlePlayerCombatKill", at = @At("TAIL"))
    private void telrario_hooks$onDeath(ClientboundPlayerCombatKillPacket packet, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The kill packet can name any player, and only a match with the local player's id counts
        // as its death.
        if (player != null && packet.playerId() == player.getId()) GameEvents.died(player);
    }

    @Inject(method = "sendCommand", at = @At("HEAD"))
    private void telrario_hooks$onCommand(String command, CallbackInfo ci) {
        GameEvents.commandSent(command);
    }
}
