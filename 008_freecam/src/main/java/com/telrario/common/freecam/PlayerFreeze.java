package com.telrario.common.freecam;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;

/// Keeps the player still while the camera moves.
///
/// Swaps the player's [ClientInput] for a blank one that never reads the keys, and restores it afterwards.
public final class PlayerFreeze {


    private ClientInput saved;


    /// Saves the player's input, swaps in a blank one, and stops the player's current movement.
    ///
    /// @param mc the game
    public void freeze(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer p = mc.player;

        if (p == null) {
            return;
        }

        // The player's own input object is kept so release() can put it back unchanged.
        saved = p.input;

        ClientInput blank =
                new ClientInput() {
                    // This tick never reads the keys, so keyPresses stays Input.EMPTY and key
                    // presses don't move the player.
                    public void tick() {
                    }
                };
        blank.keyPresses = Input.EMPTY;
        p.input = blank;

        // Clears movement already set before the swap: the move values, jumping and sprinting.
        letGo(p);
    }

    /// Restores the player's own controls.
    ///
    /// @param mc the game
    public void release(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer p = mc.player;

        // Without a player, the saved input is dropped all the same.
        if (p != null && saved != null) {
            p.input = saved;
        }

        saved = null;
    }

    /// Drops the saved controls without restoring them.
    public void forget() {
        // frozen() turns false without touching the player's current input.
        saved = null;
    }

    /// @return true while the player's controls are held.
    public boolean frozen() {
        return saved != null;
    }


    /// Stops the player's movement, jumping and sprinting, and its motion while flying.
    ///
    /// @param p the player
    private static void letGo(net.minecraft.client.player.LocalPlayer p) {

        p.xxa = 0.0F;
        p.zza = 0.0F;
        p.setJumping(false);
        p.setSprinting(false);

        // Only motion while flying is zeroed. On the ground or falling, existing velocity and
        // gravity still act.
        if (p.getAbilities().flying) {
            p.setDeltaMovement(Vec3.ZERO);
        }
    }
}
